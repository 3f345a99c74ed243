/*
 * Builds a SASL response element. The data is encoded as UTF-8 and then Base64 into its text; null
 * data leaves the element empty.
 */
package unnamed;

public final class SaslResponse extends TreeNode
{
    public String responseData = null;

    public final XmlElement createNode() {
        final XmlElement responseElement = new XmlElement("response");
            responseElement.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        if (responseData != null) {
            responseElement.setText(MiscUtil.base64EncodeMime(responseData, "UTF-8"));
        }
        return responseElement;
    }
}
