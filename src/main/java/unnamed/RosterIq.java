/*
 * Builds a roster iq stanza as an XmlElement tree. Records come from createItem and are queued
 * with addItem. createNode writes the id and to attributes and maps the numeric type to the type
 * attribute. For types other than result and error, it adds a query child in the roster namespace
 * with one item element per queued record, carrying that record's subscription and group children.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class RosterIq
extends IqStanza {
	
	public RosterIq() {
		super(1);
		items = null;
	}
	
	public final XmlElement createNode() {
		XmlElement element;
		(element = new XmlElement("iq")).setAttribute("id", name);
		element.setAttribute("to", super.to);
		// The codes map as 1 get, 2 set, 4 result and 3 error. Any other value, including -1,
		// leaves the type attribute unset.
		if (type != -1)
			if (1 == type)
				element.setAttribute("type", "get");
			else
				if (2 == type)
					element.setAttribute("type", "set");
				else
					if (4 == type)
						element.setAttribute("type", "result");
					else
						if (3 == type)
							element.setAttribute("type", "error");
		// Result and error stanzas carry no query payload.
		if (type != 4 && type != 3) {
			XmlElement element1;
			(element1 = new XmlElement("query"))
			.setAttribute("xmlns", "jabber:iq:roster");
			if (items != null) {
				Enumeration enumeration = items.elements();
				while (enumeration.hasMoreElements()) {
					ListRecord record = (ListRecord)enumeration.nextElement();
					XmlElement element2;
					(element2 = new XmlElement("item")).setAttribute("ask", null);
					element2.setAttribute("jid", record.jid);
					element2.setAttribute("name", record.nickname);
					// Index codes map as 1 both, 2 from, 3 none, 4 remove and 5 to. Any other code
					// leaves s null.
					if (record.index != -1) {
						String s = null;
						if (record.index == 1)
							s = "both";
						else
							if (record.index == 2)
								s = "from";
							else
								if (record.index == 3)
									s = "none";
								else
									if (record.index == 4)
										s = "remove";
									else
										if (record.index == 5)
											s = "to";
						element2.setAttribute("subscription", s);
					}
					Vector vector = record.items;
					if (vector != null) {
						// Each group name becomes its own group child element.
						for (Enumeration enumeration1 = vector
								.elements(); enumeration1
								.hasMoreElements(); element2.addChild(
										new XmlElement("group",
												(String) enumeration1
												.nextElement())))
							;
					}
					element1.addChild(element2);
				}
			}
			element.addChild(element1);
		}
		return element;
	}
	
	public final ListRecord createItem() {
		return new ListRecord(this);
	}
	
	public final void addItem(ListRecord record) {
		// Created on first add, so with no records the query element stays empty.
		if (items == null)
			items = new Vector();
		items.addElement(record);
	}
	
	private Vector items;
}
