/*
 * Builds an <auth> element in the xmpp-sasl namespace. Mechanism 1 sets PLAIN, 2 sets DIGEST-MD5,
 * and any other value sets no mechanism attribute. A non-null initialResponse becomes the element
 * text after passing through MiscUtil.base64EncodeMime with UTF-8.
 */
package unnamed;

public final class SaslAuth extends TreeNode {

    private int mechanism = -1;

    public String initialResponse = null;

    public SaslAuth(int mechanism_) {
        this.mechanism = mechanism_;
    }

    public final XmlElement createNode() {
        final XmlElement auth = new XmlElement("auth");
        auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");

        switch (this.mechanism) {
            case 1: {
                auth.setAttribute("mechanism", "PLAIN");
                break;
            }
            case 2: {
                auth.setAttribute("mechanism", "DIGEST-MD5");
                break;
            }
            default:
            {
            }
        }
        if (this.initialResponse != null) {
            auth.setText(MiscUtil.base64EncodeMime(this.initialResponse, "UTF-8"));
        }
        return auth;
    }
}
