/*
 * Represents an outgoing message and turns it into an XmlElement tree in createNode. Attributes
 * are set first, then the optional body and thread children are added, then the element of every
 * child node inherited from TreeNode, in vector order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** Instant message. */
public final class MessageStanza extends TreeNode {
    private String from = null;

    public String to = null;

    private String id = null;

    public int type = -1;

    private String lang = null;

    private String subject = null;

    /** Message content. */
    public String body = null;

    private String error = null;

    private String description = null;

    public String thread = null;

    /** Default c-tor */
    public MessageStanza() {
    }

    /** @return Created XML element for this message instance. */
    public final XmlElement createNode() {
        XmlElement messageNode = new XmlElement("message");
        messageNode.setAttribute("from", null);
        messageNode.setAttribute("id", null);
        messageNode.setAttribute("to", this.to);
        // Type codes 1 to 5 map to chat, error, groupchat, headline and normal; -1 and any other
        // code add no type attribute.
        if (this.type != -1) {
            if (1 == this.type) {
                messageNode.setAttribute("type", "chat");
            } else if (2 == this.type) {
                messageNode.setAttribute("type", "error");
            } else if (3 == this.type) {
                messageNode.setAttribute("type", "groupchat");
            } else if (4 == this.type) {
                messageNode.setAttribute("type", "headline");
            } else if (5 == this.type) {
                messageNode.setAttribute("type", "normal");
            }
        }
        messageNode.setAttribute("xml:lang", null);
        // Body and thread become child elements only when set, with body before thread.
        if (this.body != null) {
            XmlElement bodyNode = new XmlElement("body", this.body);
            bodyNode.setAttribute("xml:lang", null);
            messageNode.addChild(bodyNode);
        }
        if (this.thread != null) {
            messageNode.addChild(new XmlElement("thread", this.thread));
        }
        // Each subtree node builds its own element, so extensions attached to the message are
        // appended after body and thread.
        Vector subtreeNodes = super.children;
        if (subtreeNodes != null) {
            Enumeration e = subtreeNodes.elements();
            while (e.hasMoreElements()) {
                TreeNode subNode = (TreeNode) e.nextElement();
                messageNode.addChild(subNode.createNode());
            }
        }
        return messageNode;
    }
}
