/*
 * Plain holder for one public Vector of items, null until assigned.
 */
package unnamed;

import java.util.Vector;

public final class ItemList2 {
    public Vector items = null;
}
