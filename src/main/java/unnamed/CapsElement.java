/*
 * Builds an XML element named c in the caps namespace. Its ext, hash, node and ver attributes are
 * copied from the four public fields.
 */
package unnamed;

public final class CapsElement extends IqStanza {
    public String extensions = null;
    public String hash = null;
    public String node = null;
    public String version = null;

    public CapsElement() {
        super(1);
    }

    /**
     * Each call makes a new element, so field changes show up only in later calls.
     */
    public final XmlElement createNode() {
        XmlElement node = new XmlElement("c");
        node.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        node.setAttribute("ext", this.extensions);
        node.setAttribute("hash", this.hash);
        node.setAttribute("node", this.node);
        node.setAttribute("ver", this.version);

        return node;
    }
}
