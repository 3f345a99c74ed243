package unnamed;

/**
 * Receives what the session handler reads from the server: chat messages, positions, presence,
 * messages, errors and the end of the session.
 */
public interface ContactCallback {
    void onAlert(ProfileInfo message);

    void onStatus(LocationEvent event);

    void onContactChanged(Settings event);

    void onMessage(String text);

    void onError(String text);

    void onStateChanged(boolean notifyListener, boolean expected);
}
