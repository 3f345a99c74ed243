/*
 * Holds a public Vector of items that stays null until a caller assigns one.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {

	public Vector items = null;

}
