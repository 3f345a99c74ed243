package unnamed;

/**
 * Listener interface for receiving a single text value callback.
 */
public interface StringListener {
    /**
     * Called when a text value is available.
     *
     * @param value the received text
     */
    void onText(String value);
}
