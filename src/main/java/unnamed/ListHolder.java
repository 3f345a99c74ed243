package unnamed;

import java.util.Vector;

/**
 * Plain holder; items starts null until a caller assigns a Vector.
 */
public final class ListHolder {
    /**
     * The contained items
     */
    public Vector items = null;
}
