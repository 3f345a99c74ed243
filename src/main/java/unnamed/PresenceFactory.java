/*
 * Builds privacy list queries, all of type 2. createInvisible and createVisible each define one
 * list, named "invisible" or "visible", holding a single item with presenceOut set; the items
 * differ only in their action, 2 versus 1. The ...With variants define no list; they set a reason,
 * a group name from the given jid and the active list name instead.
 */
package unnamed;

/**
 * This class produces the privacy list queries (XEP-0016) that make the user visible or invisible.
 * 
 */
public final class PresenceFactory {

	private PresenceFactory() {
		// no instances
	}

	public static PrivacyListQuery createInvisible() {
		PrivacyListQuery query = new PrivacyListQuery();
		query.setType(2);
		ListenerList lst1 = query.createList();
		lst1.label = "invisible";
		query.addList(lst1);
		ConnectionState item1 = query.createItem();
		item1.action = 2;
		item1.setValue(1);
		item1.presenceOut = true;
		lst1.addItem(item1);

		return query;
	}

	public static PrivacyListQuery createInvisibleWith(String jid, String r) {
		PrivacyListQuery query = new PrivacyListQuery();
		query.setType(2);
		query.setReason(r);
		query.setGroupName(jid);
		query.activeListName = "invisible";
		return query;
	}

	public static PrivacyListQuery createVisible() {
		PrivacyListQuery query = new PrivacyListQuery();
		query.setType(2);
		ListenerList lst1 = query.createList();
		lst1.label = "visible";
		query.addList(lst1);
		ConnectionState item1 = query.createItem();
		item1.action = 1;
		item1.setValue(1);
		item1.presenceOut = true;
		lst1.addItem(item1);

		return query;
	}

	public static PrivacyListQuery createVisibleWith(String jid, String r) {
		PrivacyListQuery query = new PrivacyListQuery();
		query.setType(2);
		query.setReason(r);
		query.setGroupName(jid);
		query.activeListName = "visible";
		return query;
	}

}
