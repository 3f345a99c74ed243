package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** A {@link Hashtable} for keeping indexing order. */
public final class OrderedHashtable extends Hashtable {
    /** Hash keys stored into vector. */
    public Vector keys = null;

    /** Default c-tor. */
    public OrderedHashtable() {
        super();
    }

    /**
     * Adds given key and value to this.
     * 
     * @param keepOrder
     *            Direct indication is key part of the structure. Using
     *            {@link #remove(Object)} will remove the key, if exists.
     * @return The previous value of the specified key in this hashtable, or
     *         null if it did not have one.
     */
    public final Object putOrdered(Object key, Object value, boolean keepOrder) {
        // Only keys put with keepOrder are listed in keys. Putting an existing key again keeps its
        // first position.
        Object prev = super.put(key, value);
        if (keepOrder) {
            if (this.keys == null){
                this.keys = new Vector();
            }
            if (!this.keys.contains(key)) {
                this.keys.addElement(key);
            }
        }
        return prev;
    }

    /**
     * Removes the key of key/value pair, if present.
     */
    public final Object remove(Object key) {
        Object result = super.remove(key);
        // keys goes back to null once empty, so readers must treat null as no ordered keys.
        if (this.keys != null) {
            this.keys.removeElement(key);
            if (this.keys.size() == 0) {
                this.keys = null;
            }
        }
        return result;
    }

    /** Clears all elements from this. */
    public final void clear() {
        // Both the map and the key order are dropped.
        super.clear();
        this.keys = null;
    }
}
