/*
 * Holds one public Vector of items, which stays null until a caller assigns one.
 */
package unnamed;

import java.util.Vector;

public final class AffiliationList {
	public Vector items = null;
}
