/*
 * Builds an iq of type set that carries an empty session element in the xmpp-session namespace,
 * using the stanza's name as the iq id.
 */
package unnamed;

public final class IqSessionStanza extends IqStanza
{
    public IqSessionStanza() {
        super(2);
    }

    public final XmlElement createNode() {
        final XmlElement iqElement = new XmlElement("iq");
            iqElement.setAttribute("id", name);
            iqElement.setAttribute("type", "set");
        final XmlElement sessionElement = new XmlElement("session");
            sessionElement.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
        iqElement.addChild(sessionElement);
        return iqElement;
    }
}
