/*
 * Keeps one lazily created bus holding a list of ResultListener objects. It wraps each non-null
 * ValueProvider2 in a ListenerNotifier built on this bus and starts it on its own maximum-priority
 * WorkerThread, so dispatch returns without waiting for delivery.
 */
package unnamed;

import java.util.Vector;

public final class EventBus
{
    private static EventBus instance = null;

    private final Vector listeners = new Vector();

    private EventBus() { }

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized EventBus getInstance()
    {
        if (instance == null)
        {
            instance = new EventBus();
        }

        return instance;
    }

    public final void dispatch(final ValueProvider2 action)
    {
        if (action != null)
        {
            ListenerNotifier r = new ListenerNotifier(this);

            r.payload = action;

            Thread t = new WorkerThread(r);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    public final void addListener(ResultListener l)
    {
        // A listener that is already registered is not added a second time.
        if (!listeners.contains(l))
        {
            listeners.addElement(l);
        }
    }

    public final void removeListener(ResultListener l)
    {
        listeners.removeElement(l);
    }

    public final void clearListeners()
    {
        listeners.removeAllElements();
    }

    static Vector getListeners(EventBus eventBus)
    {
        return eventBus.listeners;
    }
}
