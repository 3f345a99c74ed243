/*
 * Wraps one optional child element in an iq stanza: createNode writes the to, from and id
 * attributes, turns the numeric type into its type word, and appends the payload.
 */
package unnamed;

public final class PayloadIq extends IqStanza {
    public XmlElement payload = null;

    public PayloadIq(int type) {
        super(type);
    }

    public final XmlElement createNode() {
        XmlElement node = new XmlElement("iq");
        node.setAttribute("to", super.to);
        node.setAttribute("from", from);
        node.setAttribute("id", name);

        // 1, 2, 3 and 4 map to get, set, error and result; -1 or any other code leaves the type
        // attribute off.
        if (type != -1) {
            if (1 == type)
                node.setAttribute("type", "get");
            else if (2 == type)
                node.setAttribute("type", "set");
            else if (4 == type)
                node.setAttribute("type", "result");
            else if (3 == type)
                node.setAttribute("type", "error");
        }

        node.setAttribute("xml:lang", null);

        if (payload != null)
            node.addChild(payload);

        return node;
    }

}
