/*
 * Builds an iq element carrying a jabber:iq:version query. The id comes from the inherited name
 * field, "to" from the inherited to field, and the numeric type maps to an attribute value. Each
 * of name, version and os is added as a child only when its field is non-null.
 */
package unnamed;

/**
 * Version query stanza (jabber:iq:version).
 */
public final class VersionIq extends IqStanza {

    public String clientName = null;

    public String clientVersion = null;

    public String osName = null;

    public VersionIq() {
        super(1);
    }

    public final XmlElement createNode() {
        final XmlElement iqEl = new XmlElement("iq");
        iqEl.setAttribute("id", this.name);

        iqEl.setAttribute("to", this.to);
        // Type 1 gives get, 2 set, 4 result and 3 error; -1 or any other value leaves the type
        // attribute out.
        if (this.type != -1) {
            if (1 == this.type) {
                iqEl.setAttribute("type", "get");
            } else if (2 == this.type) {
                iqEl.setAttribute("type", "set");
            } else if (4 == this.type) {
                iqEl.setAttribute("type", "result");
            } else if (3 == this.type) {
                iqEl.setAttribute("type", "error");
            }
        }

        final XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns", "jabber:iq:version");

        if (this.clientName != null) {
            query.addChild(new XmlElement("name", this.clientName));
        }
        if (this.clientVersion != null) {
            query.addChild(new XmlElement("version", this.clientVersion));
        }

        if (this.osName != null) {
            query.addChild(new XmlElement("os", this.osName));
        }

        iqEl.addChild(query);
        return iqEl;
    }
}
