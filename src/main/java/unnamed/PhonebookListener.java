package unnamed;

/**
 * Listener of the phonebook's change notifications
 */
public interface PhonebookListener {

    /**
     * Called when a contact of the phonebook has changed
     * @param operation Operation done on the contact
     * @param entry Contact entry
     */
    void onResult(long operation, ContactEntry entry);

}
