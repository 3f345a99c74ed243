package unnamed;

/**
 * Base class for handlers that process an incoming element and keep a status listener.
 */
public abstract class Listener2 {
    /** The listener to notify of status events. */
    protected ValueProvider2 listener = null;

    /**
     * Passes a status source to the shared event bus.
     *
     * @param source the status source to dispatch
     */
    public static void registerListener(ValueProvider2 source) {
        EventBus.getInstance().dispatch(source);
    }

    /**
     * Processes an incoming element.
     *
     * @param element the incoming XML element
     */
    public abstract void process(XmlElement element);

    /**
     * Returns the current status listener.
     *
     * @return the listener, or {@code null}
     */
    public final ValueProvider2 getListener() {
        return this.listener;
    }

    /**
     * Sets the status listener.
     *
     * @param listener the status source
     */
    public final void setListener(ValueProvider2 listener) {
        this.listener = listener;
    }
}
