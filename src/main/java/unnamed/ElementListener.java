package unnamed;

/**
 * Element listener
 */
public interface ElementListener {

    /**
     * Called with an element
     * @param module Element
     */
    void onElement(DataForm module);

}
