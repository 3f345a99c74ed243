/*
 * Holds one public Vector field, which stays null until a caller assigns it.
 */
package unnamed;

import java.util.Vector;

public final class ListHolder2 {
    public Vector items = null;
}
