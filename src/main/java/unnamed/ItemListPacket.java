/*
 * NamedOwnedItem subtype holding an item Vector, identified by getValue returning 13.
 */
package unnamed;

import java.util.Vector;

/**
 * Item list packet
 */
public final class ItemListPacket extends NamedOwnedItem {

    public Vector items = null;

    public final int getValue() {
        return 13;
    }

}
