package unnamed;

/**
 * Notified when the connection state changes.
 */
public interface StateListener {

    /**
     * Invoked when the underlying connection state changes or the connection drops.
     */
    public void onStateChanged(boolean notifyListener, boolean expected);
}
