/*
 * Scans a stanza's children for a vCard in the vcard-temp namespace. For each one it creates a
 * ProtocolKind item, copies the stanza's id, to, from and type onto it, and registers it through
 * Listener2.
 */
package unnamed;

public final class VCardHandler extends Listener2 {

    public final void process(XmlElement element) {
	String id = element.getAttribute("id");
	String to = element.getAttribute("to");
	String from = element.getAttribute("from");
	String type = element.getAttribute("type");

	for (int i = 0; i < element.getChildCount(); i++) {
	    XmlElement child = element.getChild(i);

	    NamedOwnedItem item = null;

	    if ("vCard".equals(child.getName()) && "vcard-temp".equals(child.getAttribute("xmlns"))) {
	    	item = new ProtocolKind();
	    	new VCard(child);
	    }

	    if (item != null) {
	    	item.setId(id);
	    	item.setTo(to);
	    	item.setFrom(from);
	    	item.setType(type);
	    	Listener2.registerListener(item);
	    }
	}
    }
}
