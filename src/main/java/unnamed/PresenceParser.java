/*
 * Turns a presence XML element into a stanza object and hands it to registerListener. A presence
 * whose type attribute is "error" becomes a StanzaError built from the first error child's type
 * and numeric code. Any other presence becomes a PresenceEvent. It holds the id, the sender, a
 * numeric code for the type, and values read from the show, status, c and vcard-temp:x:update
 * children.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses presence stanzas.
 */
public final class PresenceParser extends Listener2
{
	private Hashtable pending = new Hashtable();
	private Stack asyncQueue = new Stack();
	
	
	/**
	 * Process the XML and pass the resulting stanza on.
	 * @param x the XML root
	 */
	public final void process(XmlElement x)
	{
		String type = null;
		String id = null;
		String from = null;
		String to = null;
		String lang = null;

		from = x.getAttribute("from");
		to = x.getAttribute("to");
		id = x.getAttribute("id");
		type = x.getAttribute("type");
		lang = x.getAttribute("xml:lang");
		
		ValueProvider2 s = null;
		
		if ("error".equals(type))
		{
			Vector vec;
			if ((vec = x.getChildrenByName("error")).isEmpty() == false)
			{
				XmlElement e;
				e = (XmlElement)vec.elementAt(0);
				String code = e.getAttribute("code");
				String typestr = e.getAttribute("type");
				// A missing code attribute gives 0. A non-numeric code makes Integer.parseInt
				// throw NumberFormatException, so process ends without registering anything.
				int codeval = code == null ? 0 : Integer.parseInt(code);
				s = new StanzaError(typestr, codeval);
				
				Vector textVec;
				if ((textVec = e.getChildrenByName("text")).isEmpty() == false)
				{
					XmlElement e2;
					e2 = (XmlElement)vec.elementAt(0);
					String str = e2.getText();
					lang = e2.getAttribute("xml:lang");
				}
			}
		}
		else
		{
			PresenceEvent con = new PresenceEvent();
			con.id = id;
			// map the presence type to its numeric code
			if ("error".equals(type))
			{
				con.statusCode = 1;
			}
			else if ("probe".equals(type))
			{
				con.statusCode = 2;
			}
			else if ("subscribe".equals(type))
			{
				con.statusCode = 3;
			}
			else if ("subscribed".equals(type))
			{
				con.statusCode = 4;
			}
			else if ("unavailable".equals(type))
			{
				con.statusCode = 5;
			}
			else if ("unsubscribe".equals(type))
			{
				con.statusCode = 6;
			}
			else if ("unsubscribed".equals(type))
			{
				con.statusCode = 7;
			}
			con.from = from;
			
			// Children are scanned in document order, so a later show or status child overwrites
			// the value taken from an earlier one.
			for (int i = 0; i < x.getChildCount(); i++)
			{
				XmlElement e = x.getChild(i);
				String str = e.getName();
				if ("show".equals(str))
				{
					String str2 = e.getText();
					// map the availability to its numeric code
					if ("away".equals(str2))
					{
						con.show = 1;
					}
					else if ("chat".equals(str2))
					{
						con.show = 2;
					}
					else if ("dnd".equals(str2))
					{
						con.show = 3;
					}
					else if ("xa".equals(str2))
					{
						con.show = 4;
					}
				}
				else if ("status".equals(str))
				{
					String str2 = e.getText();
					con.statusText = str2;
					String astr = e.getAttribute("xml:lang");
				}
				else if ("priority".equals(str))
				{
					String str2 = e.getText();
					// Byte.parseByte accepts only -128 to 127. Text outside that range, or text
					// that is not numeric, throws NumberFormatException and aborts the whole
					// stanza.
					byte bytes = Byte.parseByte(str2);
				}
				else if ("c".equals(str))
				{
					// The c element's ext goes to detail, node to title and ver to message; hash
					// is read but not stored.
					StatusInfo caps = new StatusInfo();
					caps.detail = e.getAttribute("ext");
					e.getAttribute("hash");
					caps.title = e.getAttribute("node");
					caps.message = e.getAttribute("ver");
					con.caps = caps;
				}
				else if ("x".equals(str))
				{
					if ("vcard-temp:x:update".equals(e.getAttribute("xmlns")))
					{
						OptionHolder update = new OptionHolder();
						// Only photo children are read, and the last one's text wins. The enabled
						// flag becomes true only when at least one photo child is found.
						for (int j = 0; j < e.getChildCount(); j++)
						{
							XmlElement child = e.getChild(j);
							if ("photo".equals(child.getName()))
							{
								update.value = child.getText();
								update.enabled = true;
							}
						}
						con.photoUpdate = update;
					}
				}
			}
			
			s = con;
		}
		
		// Both branches meet here. When an error stanza has no error child, s is still null at
		// this point.
		registerListener(s);
	}
}
