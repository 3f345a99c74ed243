/*
 * Keeps an ordered list of search-field items, created on the first addItem, and a key-to-Vector
 * map. findFirst returns the first entry of a key's Vector, or null when the key is absent or its
 * Vector is empty.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds lists of items and an index of item vectors by key.
 */
public final class ItemIndex {

    public Vector items = null;
    public Vector pending = null;

    public final Hashtable indexByKey = new Hashtable();

    public ItemIndex() {
        super();
        new Hashtable();
    }

    public final NameHolder findFirst(ServiceIdentity key) {
        Vector matches = (Vector)this.indexByKey.get(key);
        return matches != null && !matches.isEmpty() ? (NameHolder)matches.elementAt(0) : null;
    }

    public final void addItem(SearchField item) {
        if (this.items == null) {
            this.items = new Vector();
        }

        this.items.addElement(item);
    }
}
