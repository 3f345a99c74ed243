/*
 * Turns an iq's query child into one result object chosen by its xmlns and posts it through
 * Listener2.registerListener, with the iq's id, to, from and type copied onto it. disco#info gives
 * identities and features, disco#items the items' JIDs, and roster a contact per item with a
 * status. Search gives the fields asked for, the data form and the found profiles, and version an
 * empty AccessPolicy. Any other xmlns posts nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the query child of an iq: disco#info, disco#items, roster, user search and version.
 */
public final class QueryIqHandler extends Listener2 {
    public final void process(XmlElement iq) {
        XmlElement query = iq.findChild("query");
        String xmlns = query.getAttribute("xmlns");
        Vector children = query.getChildList();
        // A query with no children counts as empty, so the loops below run zero times.
        if (children == null) {
            children = new Vector();
        }
        NamedOwnedItem item = null;
        if ("http://jabber.org/protocol/disco#info".equals(xmlns)) {
            GroupList info = new GroupList();
            info.name = query.getAttribute("node");
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                XmlElement child = (XmlElement)e.nextElement();
                if ("identity".equals(child.getName())) {
                    DiscoIdentity identity = new DiscoIdentity(info);
                    identity.category = child.getAttribute("category");
                    identity.type = child.getAttribute("type");
                    identity.name = child.getAttribute("name");
                    // The vectors are made only on the first identity or feature, so they stay
                    // null when there are none.
                    if (info.entries == null) {
                        info.entries = new Vector();
                    }
                    info.entries.addElement(identity);
                } else if ("feature".equals(child.getName())) {
                    TextHolder feature = new TextHolder(info);
                    feature.value = child.getAttribute("var");
                    if (info.members == null) {
                        info.members = new Vector();
                    }
                    info.members.addElement(feature);
                }
            }
            item = info;
        } else if ("http://jabber.org/protocol/disco#items".equals(xmlns)) {
            ItemListPacket list = new ItemListPacket();
            // Unlike disco#info, the item list always exists, even when empty.
            list.items = new Vector();
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                XmlElement child = (XmlElement)e.nextElement();
                if ("item".equals(child.getName())) {
                    ErrorInfo entry = new ErrorInfo(list);
                    // Each item's jid is kept in the condition field.
                    entry.condition = child.getAttribute("jid");
                    list.items.addElement(entry);
                }
            }
            item = list;
        } else if ("jabber:iq:roster".equals(xmlns)) {
            RosterList roster = new RosterList();
            roster.entries = new Vector();
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                XmlElement child = (XmlElement)e.nextElement();
                if ("item".equals(child.getName())) {
                    // the same statuses as RosterParser gives
                    String subscription = child.getAttribute("subscription");
                    String ask = child.getAttribute("ask");
                    // No ask and subscription "none" gives 2. No ask and any value other than
                    // "from" gives 3, as with "both", "to" or no subscription. An ask, or "from",
                    // keeps 1.
                    int status = 1;
                    if (ask == null && "none".equals(subscription)) {
                        status = 2;
                    } else if (ask == null && !"from".equals(subscription)) {
                        status = 3;
                    }
                    // -1L is the uid, since the entry is not yet in the phonebook.
                    roster.entries.addElement(new Contact2(-1L, child.getAttribute("jid"), child.getAttribute("name"), null, status, null, null, null, true));
                }
            }
            item = roster;
        } else if ("jabber:iq:search".equals(xmlns)) {
            DirectoryResult result = new DirectoryResult();
            for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
                XmlElement child = (XmlElement)e.nextElement();
                String name = child.getName();
                // Empty strings mark the fields the search form asks for; any text they carry is
                // not read.
                if ("first".equals(name)) {
                    result.firstName = "";
                } else if ("last".equals(name)) {
                    result.lastName = "";
                } else if ("nick".equals(name)) {
                    result.nickname = "";
                } else if ("email".equals(name)) {
                    result.email = "";
                } else if ("x".equals(name)) {
                    // An x child is read as a data form search.
                    result.form = DataFormParser.parseForm(child);
                } else if ("item".equals(name)) {
                    Profile found = new Profile();
                    found.jid = child.getAttribute("jid");
                    found.firstName = child.getChildText("first");
                    found.lastName = child.getChildText("last");
                    found.nickname = child.getChildText("nick");
                    found.email = child.getChildText("email");
                    // items stays null when the reply lists no one.
                    if (result.items == null) {
                        result.items = new Vector();
                    }
                    result.items.addElement(found);
                }
            }
            item = result;
        } else if ("jabber:iq:version".equals(xmlns)) {
            item = new AccessPolicy();
        }
        // item is still null here only for an xmlns none of the branches matched.
        if (item != null) {
            item.setId(iq.getAttribute("id"));
            item.setTo(iq.getAttribute("to"));
            item.setFrom(iq.getAttribute("from"));
            item.setType(iq.getAttribute("type"));
            Listener2.registerListener(item);
        }
    }
}
