/*
 * Keeps one shared map from request name to RequestWaiter and hands out new waiters with
 * increasing numeric ids. newEntry only creates a waiter. The waiter is stored when passed to put,
 * and later fetched or removed by name. Disabling the cache cancels and drops every stored waiter,
 * and put then ignores new ones.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class MessageCache {

    /**
     * Fixed low ids that purgeReserved clears. Generated ids start at 1000, above these.
     */
    private static final String[] reservedIds = new String[]{"0", "1", "2", "3", "4"};
    private final Hashtable entries = new Hashtable();
    private static MessageCache instance = null;
    private boolean enabled = true;
    private static long nextId = 1000;

    private MessageCache() {
    }

    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    public final synchronized void put(RequestWaiter entry) {
        if (!this.enabled) {
            return;
        }
        entries.put(entry.getName(), entry);
    }

    public final RequestWaiter newEntry() {
        synchronized (this) {
            // Ids are decimal strings: the first call gives "1000" and the next "1001".
            RequestWaiter e = new RequestWaiter(Long.toString(nextId));
            nextId += 1;
            return e;
        }
    }

    public final RequestWaiter takeEntry(String key) {
        return removeEntry(key);
    }

    public final RequestWaiter removeEntry(String key) {
        return (RequestWaiter) entries.remove(key);
    }

    public final RequestWaiter getEntry(String key) {
        RequestWaiter entry = null;
        // A null key returns null instead of reaching Hashtable.get, which rejects null keys.
        if (key != null) {
            entry = (RequestWaiter) entries.get(key);
        }
        return entry;
    }

    public final void setEnabled(boolean enabled) {
        synchronized (this) {
            this.enabled = enabled;
        }
        if (!enabled) {
            Enumeration en = entries.elements();
            while (en.hasMoreElements()) {
                RequestWaiter e = (RequestWaiter) en.nextElement();
                e.cancel();
            }
            entries.clear();
        }
    }

    public final void purgeReserved() {
        synchronized (this) {
            // Each reserved entry that is present is cancelled before removal, and missing ones
            // are skipped.
            for (int i = 0; i < reservedIds.length; i++) {
                String key = reservedIds[i];
                RequestWaiter entry = (RequestWaiter) entries.get(key);
                if (entry != null) {
                    entry.cancel();
                    entries.remove(key);
                }
            }

        }
    }
}
