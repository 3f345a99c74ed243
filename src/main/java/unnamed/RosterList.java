/*
 * Holds an entries vector, null until assigned; reports value 15.
 */
package unnamed;

import java.util.Vector;

public final class RosterList extends NamedOwnedItem {
	public Vector entries;

	public RosterList() {
		this.entries = null;
	}

	public final int getValue() {
		return 15;
	}
}
