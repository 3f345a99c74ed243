/*
 * Builds the XMPP resource-binding iq stanza; the constructor sets type 2, which createNode writes
 * as "set". The iq always carries id and to. A bind child in the xmpp-bind namespace is added for
 * every type except result (4) and error (3).
 */
package unnamed;

public final class BindRequest extends IqStanza
{
    public String resource;

    private String mNickName;

    public BindRequest() {
        super(2);
        this.resource = null;
        this.mNickName = null;
    }

    public final XmlElement createNode() {
        final XmlElement iqElement = new XmlElement("iq");
            iqElement.setAttribute("id", name);
            iqElement.setAttribute("to", to);
        if (type != -1) {
            if (1 == type) {
                iqElement.setAttribute("type", "get");
            }
            else if (2 == type) {
                iqElement.setAttribute("type", "set");
            }
            else if (4 == type) {
                iqElement.setAttribute("type", "result");
            }
            else if (3 == type) {
                iqElement.setAttribute("type", "error");
            }
        }
        if (type == 4 || type == 3) {
        }
        else {
            final XmlElement bindElement = new XmlElement("bind");
                bindElement.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
            // The resource child is added only when resource is set: "phone" gives
            // <bind><resource>phone</resource></bind>, and null leaves bind empty.
            if (resource != null) {
                bindElement.addChild(new XmlElement("resource", resource));
            }
            iqElement.addChild(bindElement);
        }
        return iqElement;
    }
}
