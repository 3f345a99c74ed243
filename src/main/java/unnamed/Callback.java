package unnamed;

/**
 * Listener interface with open, close and record callbacks.
 */
public interface Callback extends Notifier {
    /**
     * Open and close carry no data; each record arrives through onPacket.
     */
    void onOpen();

    void onClose();

    /**
     * Called with a contact record.
     *
     * @param record the contact record
     */
    void onPacket(Profile record);
}
