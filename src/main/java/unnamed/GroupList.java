/*
 * Holds a name plus entries and members vectors, all null until assigned; it reports value 14 and
 * ignores data-form callbacks.
 */
package unnamed;

import java.util.Vector;

public final class GroupList extends NamedOwnedItem implements ElementListener {
	public String name;

	public Vector entries;

	public Vector members;

	public GroupList() {
		this.name = null;
		this.entries = null;
		this.members = null;
	}

	public final void onDataForm(final DataForm element2) {
	}

	public final int getValue() {
		return 14;
	}
}
