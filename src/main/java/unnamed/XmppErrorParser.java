/*
 * Turns the error child of an XMPP stanza into an ErrorPacket: its type attribute, its optional
 * numeric code and the defined condition named by a child element. process then hands the packet
 * to registerListener.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class XmppErrorParser extends Listener2 {
	
	public XmppErrorParser() {
		new Stack();
		new Vector();
	}
	
	public final void process(XmlElement node) {
		ErrorPacket error = parseError(node);
		registerListener(error);
	}
	
	/**
	 * A missing code attribute selects the type-only constructor; a code that is present is read
	 * with Integer.parseInt, so a non-numeric code throws NumberFormatException.
	 */
	public static ErrorPacket parseError(XmlElement e) {
		XmlElement errorNode = e.findChild("error");
		String code = errorNode.getAttribute("code");
		String type = errorNode.getAttribute("type");
		
		ErrorPacket error;
		if (code == null) {
			error = new ErrorPacket(type);
		} else {
			int codeInt = Integer.parseInt(code);
			error = new ErrorPacket(type, codeInt);
		}
		
		// Every child of the error element is checked. "text" children are passed over with their
		// text unused, and names that match no condition are ignored. Each match calls
		// setCondition, so if several condition elements appear, the last one wins.
		for (int i = 0; i < errorNode.getChildCount(); i++) {
			XmlElement child = errorNode.getChild(i);
			String name = child.getName();
			if ("text".equals(name)) {
				child.getAttribute("lang");
				continue;
			}
			// Each stanza-error condition name maps to the ErrorPacket constant of the same name.
			if ("bad-request".equals(name)) {
				error.setCondition(ErrorPacket.BAD_REQUEST.intValue());
			} else if ("conflict".equals(name)) {
				error.setCondition(ErrorPacket.CONFLICT.intValue());
			} else if ("feature-not-implemented".equals(name)) {
				error.setCondition(ErrorPacket.FEATURE_NOT_IMPLEMENTED.intValue());
			} else if ("forbidden".equals(name)) {
				error.setCondition(ErrorPacket.FORBIDDEN.intValue());
			} else if ("gone".equals(name)) {
				error.setCondition(ErrorPacket.GONE.intValue());
			} else if ("internal-server-error".equals(name)) {
				error.setCondition(ErrorPacket.INTERNAL_SERVER_ERROR.intValue());
			} else if ("item-not-found".equals(name)) {
				error.setCondition(ErrorPacket.ITEM_NOT_FOUND.intValue());
			} else if ("jid-malformed".equals(name)) {
				error.setCondition(ErrorPacket.JID_MALFORMED.intValue());
			} else if ("not-acceptable".equals(name)) {
				error.setCondition(ErrorPacket.NOT_ACCEPTABLE.intValue());
			} else if ("not-allowed".equals(name)) {
				error.setCondition(ErrorPacket.NOT_ALLOWED.intValue());
			} else if ("payment-required".equals(name)) {
				error.setCondition(ErrorPacket.PAYMENT_REQUIRED.intValue());
			} else if ("recipient-unavailable".equals(name)) {
				error.setCondition(ErrorPacket.RECIPIENT_UNAVAILABLE.intValue());
			} else if ("redirect".equals(name)) {
				error.setCondition(ErrorPacket.REDIRECT.intValue());
			} else if ("registration-required".equals(name)) {
				error.setCondition(ErrorPacket.REGISTRATION_REQUIRED.intValue());
			} else if ("remote-server-not-found".equals(name)) {
				error.setCondition(ErrorPacket.REMOTE_SERVER_NOT_FOUND.intValue());
			} else if ("remote-server-timeout".equals(name)) {
				error.setCondition(ErrorPacket.REMOTE_SERVER_TIMEOUT.intValue());
			} else if ("resource-constraint".equals(name)) {
				error.setCondition(ErrorPacket.RESOURCE_CONSTRAINT.intValue());
			} else if ("service-unavailable".equals(name)) {
				error.setCondition(ErrorPacket.SERVICE_UNAVAILABLE.intValue());
			} else if ("subscription-required".equals(name)) {
				error.setCondition(ErrorPacket.SUBSCRIPTION_REQUIRED.intValue());
			} else if ("undefined-condition".equals(name)) {
				error.setCondition(ErrorPacket.UNDEFINED_CONDITION.intValue());
			} else if ("unexpected-request".equals(name)) {
				error.setCondition(ErrorPacket.UNEXPECTED_REQUEST.intValue());
			}
		}
		
		return error;
	}
}
