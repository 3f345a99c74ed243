/*
 * Builds an empty result-type iq that carries the id, to and from values set on the stanza.
 */
package unnamed;

public final class IqResult extends IqStanza
{
    public IqResult() {
        super(4);
    }

    public final XmlElement createNode() {
        final XmlElement iqElement = new XmlElement("iq");
            iqElement.setAttribute("id", name);
            iqElement.setAttribute("to", to);
            iqElement.setAttribute("from", from);
            iqElement.setAttribute("type", "result");
        return iqElement;
    }
}
