/*
 * Keeps the JID-to-uid map in memory and mirrors it to record 1 of a record store as a count
 * followed by pairs of a UTF JID and a long uid. A single shared instance is created and loaded on
 * the first open. Outside a sync, each put, remove or clear saves at once. During a sync, changes
 * wait for commit, and close without commit reloads the stored copy. Every public method except
 * isStale is synchronized on the instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The phonebook uid of each contact's JID, kept in the record store "contact-index". A roster
 * sync runs between begin and commit/close: the JIDs it looks up or puts count as seen, getIds gives
 * the uids of those it did not see, and commit drops these and stores the index.
 */
public final class ContactIndex {
    private static final String STORE = "contact-index";
    private static ContactIndex instance;
    /**
     * Current map from JID string to Long uid.
     */
    private final Hashtable ids = new Hashtable();
    /**
     * JIDs touched since the last begin; only begin clears it.
     */
    private final Hashtable seen = new Hashtable();
    /**
     * While true, changed() skips saving so that an unfinished sync can be dropped by close.
     */
    private boolean syncing;
    /**
     * True when the last load found no complete stored index; a successful save clears it.
     */
    private boolean stale;

    public static synchronized ContactIndex open() {
        if (instance == null) {
            instance = new ContactIndex();
            instance.load();
        }
        return instance;
    }

    /**
     * Reloads from the store first, which discards any earlier uncommitted changes; with reset the
     * map starts empty.
     */
    public final synchronized void begin(boolean reset) {
        load();
        if (reset) {
            ids.clear();
        }
        seen.clear();
        syncing = true;
    }

    /** Whether no index was stored, so the phonebook may hold entries it does not know. */
    public final boolean isStale() {
        return stale;
    }

    public final synchronized Long getId(String jid) {
        Long id = (Long) ids.get(jid);
        // Lookups made outside a sync mark nothing as seen.
        if (syncing && id != null) {
            seen.put(jid, id);
        }
        return id;
    }

    public final synchronized void put(String jid, long uid) {
        ids.put(jid, new Long(uid));
        // A put always counts as seen, even outside a sync.
        seen.put(jid, new Long(uid));
        changed();
    }

    public final synchronized void remove(String jid) {
        ids.remove(jid);
        changed();
    }

    public final synchronized void clear() {
        ids.clear();
        changed();
    }

    /**
     * Example: with a->1 and b->2 stored and only a looked up, the result is {2}; the order
     * follows Hashtable enumeration.
     */
    public final synchronized long[] getIds() {
        Vector unseen = new Vector();
        for (Enumeration e = ids.keys(); e.hasMoreElements();) {
            Object jid = e.nextElement();
            if (!seen.containsKey(jid)) {
                unseen.addElement(ids.get(jid));
            }
        }
        long[] result = new long[unseen.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Long) unseen.elementAt(i)).longValue();
        }
        return result;
    }

    /**
     * Unseen keys are collected first and removed in a second pass, so the key enumeration is not
     * walked while the table changes.
     */
    public final synchronized void commit() {
        Vector unseen = new Vector();
        for (Enumeration e = ids.keys(); e.hasMoreElements();) {
            Object jid = e.nextElement();
            if (!seen.containsKey(jid)) {
                unseen.addElement(jid);
            }
        }
        for (int i = 0; i < unseen.size(); i++) {
            ids.remove(unseen.elementAt(i));
        }
        syncing = false;
        // Saves even if the sync changed nothing.
        save();
    }

    /** Ends a sync; without a commit its changes are dropped. */
    public final synchronized void close() {
        if (syncing) {
            syncing = false;
            load();
        }
    }

    /**
     * Persists immediately only outside a sync.
     */
    private void changed() {
        if (!syncing) {
            save();
        }
    }

    private void load() {
        ids.clear();
        // stale stays true unless record 1 is read completely; a failure partway leaves a partly
        // filled map.
        stale = true;
        try {
            // With false, a missing store throws here instead of being created.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int n = in.readInt(); n > 0; n--) {
                    ids.put(in.readUTF(), new Long(in.readLong()));
                }
                stale = false;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // no stored index yet
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ids.size());
            for (Enumeration e = ids.keys(); e.hasMoreElements();) {
                String jid = (String) e.nextElement();
                out.writeUTF(jid);
                out.writeLong(((Long) ids.get(jid)).longValue());
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // The first record added to a new store gets id 1, which load reads; later saves
                // overwrite it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            stale = false;
        } catch (Exception e) {
            // the index then lives in memory only
        }
    }
}
