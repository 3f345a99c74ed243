package unnamed;

/**
 * Receives a parsed data form
 */
public interface ElementListener {

    /**
     * Called with a data form
     * @param form the data form
     */
    void onDataForm(DataForm form);

}
