/*
 * Models a stanza error and renders it as an error XmlElement. Error conditions and error types
 * are kept as small integer codes. Static tables built at class load map condition names to codes
 * (in) and codes back to names (out), and type names to codes (name) and back (type). An instance
 * holds a condition, a type code that defaults to cancel and an optional numeric code. createNode
 * looks up the names for these codes and builds the element with one condition child.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A stanza error element.
 */
public final class XmppError extends TreeNode {
    /**
     * Type codes run 1 to 5 and condition codes run 1 to 21. The two ranges overlap, so a code
     * only has meaning together with the table it is looked up in. TYPE_CANCEL (2) and
     * ITEM_NOT_FOUND (7) are declared public below and fill the gaps in these sequences.
     */
    private static Integer TYPE_AUTH = new Integer(1);
    private static Integer TYPE_CONTINUE = new Integer(3);
    private static Integer TYPE_MODIFY = new Integer(4);
    private static Integer TYPE_WAIT = new Integer(5);
    private static Integer BAD_REQUEST = new Integer(1);
    private static Integer CONFLICT = new Integer(2);
    private static Integer FEATURE_NOT_IMPLEMENTED = new Integer(3);
    private static Integer FORBIDDEN = new Integer(4);
    private static Integer GONE = new Integer(5);
    private static Integer INTERNAL_SERVER_ERROR = new Integer(6);
    private static Integer JID_MALFORMED = new Integer(8);
    private static Integer NOT_ACCEPTABLE = new Integer(9);
    private static Integer NOT_ALLOWED = new Integer(10);
    private static Integer PAYMENT_REQUIRED = new Integer(11);
    private static Integer RECIPIENT_UNAVAILABLE = new Integer(12);
    private static Integer REDIRECT = new Integer(13);
    private static Integer REGISTRATION_REQUIRED = new Integer(14);
    private static Integer REMOTE_SERVER_NOT_FOUND = new Integer(15);
    private static Integer REMOTE_SERVER_TIMEOUT = new Integer(16);
    private static Integer RESOURCE_CONSTRAINT = new Integer(17);
    private static Integer SERVICE_UNAVAILABLE = new Integer(18);
    private static Integer SUBSCRIPTION_REQUIRED = new Integer(19);
    private static Integer UNDEFINED_CONDITION = new Integer(20);
    private static Integer UNEXPECTED_REQUEST = new Integer(21);
    
    public static final Integer TYPE_CANCEL = new Integer(2);
    
    public static final Integer ITEM_NOT_FOUND = new Integer(7);
	
	private int condition;
	
	/**
	 * out has no initializer here. It is assigned in the static block, which a static final field
	 * allows as long as it is assigned there exactly once.
	 */
	private static final Hashtable out;
	private static final Hashtable in = new Hashtable();
	private static final Hashtable type = new Hashtable();
	private static final Hashtable name = new Hashtable();
	/**
	 * Each forward table must stay in step with its reverse. If a condition is added to in but not
	 * to out, createNode cannot find a name for that code.
	 */
	static
	{
		in.put("bad-request", BAD_REQUEST);
		in.put("conflict", CONFLICT);
		in.put("feature-not-implemented", FEATURE_NOT_IMPLEMENTED);
		in.put("forbidden", FORBIDDEN);
		in.put("gone", GONE);
		in.put("internal-server-error", INTERNAL_SERVER_ERROR);
		in.put("item-not-found", ITEM_NOT_FOUND);
		in.put("jid-malformed", JID_MALFORMED);
		in.put("not-acceptable", NOT_ACCEPTABLE);
		in.put("not-allowed", NOT_ALLOWED);
		in.put("payment-required", PAYMENT_REQUIRED);
		in.put("recipient-unavailable", RECIPIENT_UNAVAILABLE);
		in.put("redirect", REDIRECT);
		in.put("registration-required", REGISTRATION_REQUIRED);
		in.put("remote-server-not-found", REMOTE_SERVER_NOT_FOUND);
		in.put("remote-server-timeout", REMOTE_SERVER_TIMEOUT);
		in.put("resource-constraint", RESOURCE_CONSTRAINT);
		in.put("service-unavailable", SERVICE_UNAVAILABLE);
		in.put("subscription-required", SUBSCRIPTION_REQUIRED);
		in.put("undefined-condition", UNDEFINED_CONDITION);
		in.put("unexpected-request", UNEXPECTED_REQUEST);
		
		out = new Hashtable();
		out.put(BAD_REQUEST, "bad-request");
		out.put(CONFLICT, "conflict");
		out.put(FEATURE_NOT_IMPLEMENTED, "feature-not-implemented");
		out.put(FORBIDDEN, "forbidden");
		out.put(GONE, "gone");
		out.put(INTERNAL_SERVER_ERROR, "internal-server-error");
		out.put(ITEM_NOT_FOUND, "item-not-found");
		out.put(JID_MALFORMED, "jid-malformed");
		out.put(NOT_ACCEPTABLE, "not-acceptable");
		out.put(NOT_ALLOWED, "not-allowed");
		out.put(PAYMENT_REQUIRED, "payment-required");
		out.put(RECIPIENT_UNAVAILABLE, "recipient-unavailable");
		out.put(REDIRECT, "redirect");
		out.put(REGISTRATION_REQUIRED, "registration-required");
		out.put(REMOTE_SERVER_NOT_FOUND, "remote-server-not-found");
		out.put(REMOTE_SERVER_TIMEOUT, "remote-server-timeout");
		out.put(RESOURCE_CONSTRAINT, "resource-constraint");
		out.put(SERVICE_UNAVAILABLE, "service-unavailable");
		out.put(SUBSCRIPTION_REQUIRED, "subscription-required");
		out.put(UNDEFINED_CONDITION, "undefined-condition");
		out.put(UNEXPECTED_REQUEST, "unexpected-request");
		
		name.put("auth", TYPE_AUTH);
		name.put("cancel", TYPE_CANCEL);
		name.put("continue", TYPE_CONTINUE);
		name.put("modify", TYPE_MODIFY);
		name.put("wait", TYPE_WAIT);
		
		type.put(TYPE_AUTH, "auth");
		type.put(TYPE_CANCEL, "cancel");
		type.put(TYPE_CONTINUE, "continue");
		type.put(TYPE_MODIFY, "modify");
		type.put(TYPE_WAIT, "wait");
	}
	
	/**
	 * -1 means no numeric code. createNode writes the code attribute only when the value is
	 * something else.
	 */
	private int errorCode = -1;
	/**
	 * An error whose type is never set is rendered with type "cancel".
	 */
	private int type0 = TYPE_CANCEL.intValue();
	private String text = null;
	private String language = null;

	/**
	 * Default constructor.
	 */
	public XmppError() {
		// With no condition given, the error is undefined-condition (20).
		this.condition = UNDEFINED_CONDITION.intValue();
	}
	
	/**
	 * Constructor which specifies the error condition.
	 * @param condition the condition
	 */
	public XmppError(int condition) {
		this.condition = 0;
		// The condition is stored without any check against out. createNode later looks it up
		// there.
		this.condition = condition;
	}
	
	/**
	 * Builds an error element with an optional code attribute, a type attribute and one child
	 * named after the condition, in the urn:ietf:params:xml:ns:xmpp-stanzas namespace. For
	 * example, condition 7 with the default type gives type "cancel" and an item-not-found child.
	 * Each lookup wraps the int in a new Integer. Hashtable compares keys with equals, so the
	 * lookup still finds entries stored under the static Integer constants.
	 */
	public final XmlElement createNode() {
		XmlElement v = new XmlElement("error");
		if (this.errorCode != -1) {
			v.setAttribute("code", Integer.toString(this.errorCode));
		}
		v.setAttribute("type", (String)type.get(new Integer(type0)));
		XmlElement conditionNode;
		(conditionNode = new XmlElement((String)out.get(new Integer(condition))
				)).setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
		v.addChild(conditionNode);
		
		return v;
	}
	
	/**
	 * Expects a code from the type table (1 to 5). createNode looks this value up in that table,
	 * so any other value finds no entry.
	 */
	public final void setType(int type) {
		this.type0 = type;
	}
}
