/*
 * Serializes a presence stanza into an XmlElement from integer codes and optional text. The type
 * code and the show level are mapped to their XMPP string values. A status child, an optional caps
 * extension and any child nodes are then appended, in that order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Presence extends TreeNode
{
    private String				language;
    public String				to;
    private String  			reason;
    /**
     * 1 error, 2 probe, 3 subscribe, 4 subscribed, 5 unavailable, 6 unsubscribe, 7 unsubscribed.
     * -1 or any other value writes no type attribute.
     */
    public int	    			presenceType;
    private String  			priority;
    /**
     * 1 away, 2 chat, 3 dnd, 4 xa. Zero or below writes no show element, and a value above 4
     * writes an empty one.
     */
    public int					showLevel;
    public String   			statusText;
    private String				description;
    private byte    			flags;

    /**
     * Optional capabilities element, serialized after the status and before the generic children.
     */
    public CapsElement    		extension = null;

    public Presence() {
        this.language = null;
        this.to = null;
        this.reason = null;
        this.presenceType = -1;
        this.priority = null;
        this.showLevel = -1;
        this.statusText = null;
        this.description = null;
        this.flags = 0;
    }

    public final XmlElement createNode() {
        final XmlElement presenceElement = new XmlElement("presence");
            if (name != null) {
                presenceElement.setAttribute("id", name);
            }
            presenceElement.setAttribute("from", null);
            presenceElement.setAttribute("id", null);
            presenceElement.setAttribute("to", to);
        if (presenceType != -1) {
            if (presenceType == 1) {
                presenceElement.setAttribute("type", "error");
            }
            else if (presenceType == 2) {
                presenceElement.setAttribute("type", "probe");
            }
            else if (presenceType == 3) {
                presenceElement.setAttribute("type", "subscribe");
            }
            else if (presenceType == 4) {
                presenceElement.setAttribute("type", "subscribed");
            }
            else if (presenceType == 5) {
                presenceElement.setAttribute("type", "unavailable");
            }
            else if (presenceType == 6) {
                presenceElement.setAttribute("type", "unsubscribe");
            }
            else if (presenceType == 7) {
                presenceElement.setAttribute("type", "unsubscribed");
            }
        }
        presenceElement.setAttribute("xml:lang", null);
        if (showLevel > 0) {
            final XmlElement showElement = new XmlElement("show");
            if (showLevel == 1) {
                showElement.setText("away");
            }
            else if (showLevel == 2) {
                showElement.setText("chat");
            }
            else if (showLevel == 3) {
                showElement.setText("dnd");
            }
            else if (showLevel == 4) {
                showElement.setText("xa");
            }
            presenceElement.addChild(showElement);
        }
        // A null status omits the element, while an empty string still produces an empty status
        // child.
        if (statusText != null) {
            final XmlElement statusElement = new XmlElement("status");
                statusElement.setText(statusText);
                statusElement.setAttribute("xml:lang", null);
                presenceElement.addChild(statusElement);
        }
        if (extension != null) {
            presenceElement.addChild(extension.createNode());
        }
        // Each child TreeNode serializes itself, so these nodes follow the fixed elements in
        // enumeration order.
        if (children != null) {
            for (final Enumeration en = children.elements(); en.hasMoreElements();) {
                presenceElement.addChild(((TreeNode)en.nextElement()).createNode());
            }
        }
        return presenceElement;
    }
}
