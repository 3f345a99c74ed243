/*
 * A NamedOwnedItem with a public items Vector, initially null, whose getValue returns 4.
 */
package unnamed;

import java.util.Vector;

public final class ContactList2 extends NamedOwnedItem {
    public Vector items = null;

    public final int getValue() {
        return 4;
    }
}
