/*
 * Builds an iq element for a service-discovery items query, turning the numeric type into its wire
 * name.
 */
package unnamed;

public final class Iq extends IqStanza {
	public String node = null;

	public Iq() {super(1);}

	public final XmlElement createNode() {
		XmlElement iq = new XmlElement("iq");
		iq.setAttribute("id", this.name);
		iq.setAttribute("to", this.to);
		// Codes map as 1 get, 2 set, 3 error and 4 result. A type of -1, or any other code, writes
		// no type attribute.
		if (this.type != -1) {
			if (1 == this.type) {
				iq.setAttribute("type", "get");
			} else if (2 == this.type) {
				iq.setAttribute("type", "set");
			} else if (4 == this.type) {
				iq.setAttribute("type", "result");
			} else if (3 == this.type) {
				iq.setAttribute("type", "error");
			}
		}
		// Result and error replies carry no query child. Every other type, including -1, gets one
		// in the disco#items namespace, with this.node as its node attribute.
		if (this.type != 4 && this.type != 3) {
			XmlElement query = new XmlElement ("query");
			query.setAttribute("xmlns",
							   "http://jabber.org/protocol/disco#items");
			query.setAttribute("node", this.node);
			iq.addChild (query);
		}
		return iq;
	}
}
