/*
 * A labelled list whose item vector is created lazily on the first addItem call.
 */
package unnamed;

import java.util.Vector;

public final class ListenerList
{
	public String label;

	Vector items;

	public ListenerList(PrivacyListQuery privacylistquery)
	{
		label = null;
		items = null;
	}

	public final void addItem(ConnectionState item)
	{
		// Until then items stays null rather than empty.
		if (items == null)
			items = new Vector();
		items.addElement(item);
	}
}
