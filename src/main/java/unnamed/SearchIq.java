/*
 * Serializes a search request into an iq element with a jabber:iq:search query. Fields not flagged
 * as data-form fields become plain first, last, nick or email children holding their first value.
 * Flagged fields go into a submitted jabber:x:data form, which is attached only if at least one
 * field made it in.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SearchIq extends IqStanza {

    public SearchField[] items;

    public SearchIq() {
	super(1);
	items = null;
    }

    public final XmlElement createNode() {
	boolean found;
	XmlElement iqNode = new XmlElement("iq");
	iqNode.setAttribute("id", name);
	iqNode.setAttribute("to", super.to);

	// Type 1 maps to get, 2 to set, 4 to result and 3 to error. -1 or any other code leaves the
	// type attribute out.
	if (type != -1) {
	    if (1 == type) {
		iqNode.setAttribute("type", "get");
	    } else if (2 == type) {
		iqNode.setAttribute("type", "set");
	    } else if (4 == type) {
		iqNode.setAttribute("type", "result");
	    } else if (3 == type) {
		iqNode.setAttribute("type", "error");
	    }
	}

	// Results and errors carry no query child.
	if (type == 4 || type == 3) {
	    return iqNode;
	}

	XmlElement queryNode = new XmlElement("query");
	queryNode.setAttribute("xmlns", "jabber:iq:search");

	if (items != null) {
	    for (int i = 0; i < items.length; i++) {
		SearchField ita = items[i];
		if (ita.dataFormsField) {
		    continue;
		}

		// Keys other than these four are dropped.
		String key = ita.variable;

		if ("first".equals(key)) {
		    queryNode.addChild(new XmlElement("first", ita.getFirstValue()));
		}

		if ("last".equals(key)) {
		    queryNode.addChild(new XmlElement("last", ita.getFirstValue()));
		}

		if ("nick".equals(key)) {
		    queryNode.addChild(new XmlElement("nick", ita.getFirstValue()));
		}

		if ("email".equals(key)) {
		    queryNode.addChild(new XmlElement("email", ita.getFirstValue()));
		}
	    }
	}

	// This first pass only checks whether any data-form field exists before the form element is
	// built.
	found = false;
	XmlElement xNode;
	if (items != null) {
	    for (int i = 0; i < items.length; i++) {
		SearchField ita = items[i];
		if (!ita.dataFormsField) {
		    continue;
		}

		found = true;
		break;
	    }
	}

	if (found) {
	    boolean paramsFound = false;

	    xNode = new XmlElement("x");
	    xNode.setAttribute("xmlns", "jabber:x:data");
	    xNode.setAttribute("type", "submit");

	    for (int i = 0; i < items.length; i++) {
		SearchField ita = items[i];
		if (!ita.dataFormsField) {
		    continue;
		}

		boolean fieldFound = false;
		// A field counts only if one of its values is non-blank. For example, ["  ", "x"]
		// qualifies, and both values are then copied, blanks included.
		if (ita.values != null && ita.values.size() > 0) {
		    Enumeration ven = ita.values.elements();
		    while (ven.hasMoreElements()) {
			String v = (String) ven.nextElement();
			if (v.trim().length() == 0) {
			    continue;
			}
			fieldFound = true;
			break;
		    }
		}

		if (!fieldFound) {
		    continue;
		}

		XmlElement fieldNode = new XmlElement("field");
		fieldNode.setAttribute("var", ita.variable);

		// Codes 1 to 10 map to form field type names, and other codes leave the type unset.
		switch (ita.type) {
		case 1:
		    fieldNode.setAttribute("type", "boolean");
		    break;
		case 2:
		    fieldNode.setAttribute("type", "fixed");
		    break;
		case 3:
		    fieldNode.setAttribute("type", "hidden");
		    break;
		case 4:
		    fieldNode.setAttribute("type", "jid-multi");
		    break;
		case 5:
		    fieldNode.setAttribute("type", "jid-single");
		    break;
		case 6:
		    fieldNode.setAttribute("type", "list-multi");
		    break;
		case 7:
		    fieldNode.setAttribute("type", "list-single");
		    break;
		case 8:
		    fieldNode.setAttribute("type", "text-multi");
		    break;
		case 9:
		    fieldNode.setAttribute("type", "text-private");
		    break;
		case 10:
		    fieldNode.setAttribute("type", "text-single");
		    break;

		default:
		    break;
		}

		xNode.addChild(fieldNode);

		// Each value must be a String, since each is cast.
		Vector v = ita.values;

		for (int x = 0; x < v.size(); x++) {
		    String s = (String) v.elementAt(x);
		    fieldNode.addChild(new XmlElement("value", s));
		}

		paramsFound = true;
	    }

	    if (paramsFound) {
		queryNode.addChild(xNode);
	    }
	}

	iqNode.addChild(queryNode);

	return iqNode;
    }
}
