package unnamed;

/**
 * Cursor over phonebook contacts
 */
public final class MessageCursor {

    private final PhonebookClient client;
    public long lastId;

    /**
     * Create new instance
     * @param client Client
     */
    public MessageCursor(PhonebookClient client) {
        this.client = client;
        // -1 marks that no contact has been fetched yet.
        this.lastId = -1L;
    }

    /**
     * Fetch next contact
     * @return Contact, or null if none is left
     */
    public final Contact2 fetchNext() {
        // Any exception ends the walk with null, the same result as running out of contacts, and
        // lastId is left unchanged.
        try {
            ContactEntry entry;
            if (this.lastId == -1L) {
                entry = this.client.readContact(1, 2L, 0L);
            } else {
                entry = this.client.readContact(5, 2L, this.lastId);
            }
            // A null entry leaves lastId unchanged, so the next call asks again from the same uid.
            if (entry == null) {
                return null;
            }
            this.lastId = entry.getUid();
            return ChatManager.toContact(entry);
        }
        catch (Exception e) {
        }
        return null;
    }
    
}
