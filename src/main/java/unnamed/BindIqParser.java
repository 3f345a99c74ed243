/*
 * Turns the bind children of an iq element into text records that carry the bound jid, then stamps
 * each record with the iq's id, to, from and type and registers it. Children are checked one at a
 * time, and only those named bind in the xmpp-bind namespace produce a record.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class BindIqParser
extends Listener2
{
	public final void process(XmlElement xmlElement)
	{
		// The four header attributes are read once and shared by every record built from this iq.
		String iq_id = xmlElement.getAttribute("id");
		String iq_to = xmlElement.getAttribute("to");
		String iq_from = xmlElement.getAttribute("from");
		String iq_type = xmlElement.getAttribute("type");
		for(int i = 0; i < xmlElement.getChildCount(); i++)
		{
			XmlElement child = xmlElement.getChild(i);
			// This is reset for each child, so a child that is not a bind registers nothing.
			NamedOwnedItem stanzaheader = null;
			if("bind".equals(child.getName())
				&& "urn:ietf:params:xml:ns:xmpp-bind"
							.equals(child.getAttribute("xmlns")))
			{
				TextRecord result = new TextRecord();
				Vector values = child.getChildList();
				// A bind element with no children still yields a record, just with no jid set.
				if(values != null)
				{
					Enumeration elements = values.elements();
					while(elements.hasMoreElements())
					{
						XmlElement value = (XmlElement)elements.nextElement();
						String name = value.getName();
						if("resource".equals(name))
						{
							value.getText();
						}
						else if("jid".equals(name))
						{
							String jid = value.getText();
							result.jid = jid;
						}
					}
				}
				stanzaheader = result;
			}
			if(stanzaheader != null)
			{
				stanzaheader.setId(iq_id);
				stanzaheader.setTo(iq_to);
				stanzaheader.setFrom(iq_from);
				stanzaheader.setType(iq_type);
				registerListener(stanzaheader);
			}
		}
	}
}
