/*
 * Holds a public items vector, null at first; the constructor ignores its argument.
 */
package unnamed;

import java.util.Vector;

public final class ItemList3 {
    public Vector items = null;

    public ItemList3(VersionProvider provider) {
    }
}
