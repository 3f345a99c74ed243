package unnamed;

import java.util.Vector;

public final class PrivacyList
{
	public String label;

	Vector items;

	public PrivacyList(PrivacyListQuery privacylistquery)
	{
		label = null;
		items = null;
	}

	public final void addItem(PrivacyItem item)
	{
		if (items == null)
			items = new Vector();
		items.addElement(item);
	}
}
