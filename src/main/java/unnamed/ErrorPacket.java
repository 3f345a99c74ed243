/*
 * Models a stanza error as integer codes: a type such as auth or wait, a condition, and an
 * optional second condition kept as the subcondition. Four static Hashtables, filled once in
 * static blocks when the class loads, translate between wire names and the shared Integer
 * constants in both directions. The constructor resolves a type name through typesByName.
 * setCondition decides whether a code becomes the main condition or the subcondition, and addChild
 * collects extra elements in a Vector it creates on first use.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ErrorPacket extends NamedOwnedItem {
	/**
	 * Type codes run from 1 to 5 and condition codes from 1 to 22. The ranges overlap, so a bare 4
	 * means modify or forbidden only according to which getter returned it.
	 */
	public static final Integer TYPE_AUTH = new Integer(1);
	public static final Integer TYPE_CANCEL = new Integer(2);
	private static Integer TYPE_CONTINUE = new Integer(3);
	public static final Integer TYPE_MODIFY = new Integer(4);
	public static final Integer TYPE_WAIT = new Integer(5);

	public static final Integer BAD_REQUEST = new Integer(1);
	public static final Integer CONFLICT = new Integer(2);
	public static final Integer FEATURE_NOT_IMPLEMENTED = new Integer(3);
	public static final Integer FORBIDDEN = new Integer(4);
	public static final Integer GONE = new Integer(5);
	public static final Integer INTERNAL_SERVER_ERROR = new Integer(6);
	public static final Integer ITEM_NOT_FOUND = new Integer(7);
	public static final Integer JID_MALFORMED = new Integer(8);
	public static final Integer NOT_ACCEPTABLE = new Integer(9);
	public static final Integer NOT_ALLOWED = new Integer(10);
	public static final Integer PAYMENT_REQUIRED = new Integer(11);
	public static final Integer RECIPIENT_UNAVAILABLE = new Integer(12);
	public static final Integer REDIRECT = new Integer(13);
	public static final Integer REGISTRATION_REQUIRED = new Integer(14);
	public static final Integer REMOTE_SERVER_NOT_FOUND = new Integer(15);
	public static final Integer REMOTE_SERVER_TIMEOUT = new Integer(16);
	public static final Integer RESOURCE_CONSTRAINT = new Integer(17);
	public static final Integer SERVICE_UNAVAILABLE = new Integer(18);
	public static final Integer SUBSCRIPTION_REQUIRED = new Integer(19);
	public static final Integer UNDEFINED_CONDITION = new Integer(20);
	public static final Integer UNEXPECTED_REQUEST = new Integer(21);
	public static final Integer CONFLICT_RESOURCE = new Integer(22);

	/**
	 * Keyed by the lower-case hyphenated condition name. Hashtable lookups use equals, so any
	 * equal String matches, and a name not listed returns null.
	 */
	private static final Hashtable conditionsByName = new Hashtable();
	static {
		ErrorPacket.conditionsByName.put ("bad-request", ErrorPacket.BAD_REQUEST);
		ErrorPacket.conditionsByName.put ("conflict", ErrorPacket.CONFLICT);
		ErrorPacket.conditionsByName.put ("feature-not-implemented",
			ErrorPacket.FEATURE_NOT_IMPLEMENTED);
		ErrorPacket.conditionsByName.put ("forbidden", ErrorPacket.FORBIDDEN);
		ErrorPacket.conditionsByName.put ("gone", ErrorPacket.GONE);
		ErrorPacket.conditionsByName.put ("internal-server-error",
			ErrorPacket.INTERNAL_SERVER_ERROR);
		ErrorPacket.conditionsByName.put ("item-not-found",
			ErrorPacket.ITEM_NOT_FOUND);
		ErrorPacket.conditionsByName.put ("jid-malformed",
			ErrorPacket.JID_MALFORMED);
		ErrorPacket.conditionsByName.put ("not-acceptable",
			ErrorPacket.NOT_ACCEPTABLE);
		ErrorPacket.conditionsByName.put ("not-allowed",
			ErrorPacket.NOT_ALLOWED);
		ErrorPacket.conditionsByName.put ("payment-required",
			ErrorPacket.PAYMENT_REQUIRED);
		ErrorPacket.conditionsByName.put ("recipient-unavailable",
			ErrorPacket.RECIPIENT_UNAVAILABLE);
		ErrorPacket.conditionsByName.put ("redirect", ErrorPacket.REDIRECT);
		ErrorPacket.conditionsByName.put ("registration-required",
			ErrorPacket.REGISTRATION_REQUIRED);
		ErrorPacket.conditionsByName.put ("remote-server-not-found",
			ErrorPacket.REMOTE_SERVER_NOT_FOUND);
		ErrorPacket.conditionsByName.put ("remote-server-timeout",
			ErrorPacket.REMOTE_SERVER_TIMEOUT);
		ErrorPacket.conditionsByName.put ("resource-constraint",
			ErrorPacket.RESOURCE_CONSTRAINT);
		ErrorPacket.conditionsByName.put ("service-unavailable",
			ErrorPacket.SERVICE_UNAVAILABLE);
		ErrorPacket.conditionsByName.put ("subscription-required",
			ErrorPacket.SUBSCRIPTION_REQUIRED);
		ErrorPacket.conditionsByName.put ("undefined-condition",
			ErrorPacket.UNDEFINED_CONDITION);
		ErrorPacket.conditionsByName.put ("unexpected-request",
			ErrorPacket.UNEXPECTED_REQUEST);
	}

	/**
	 * The reverse of conditionsByName. Keys are Integers compared with equals, so a fresh new
	 * Integer(7) still finds item-not-found.
	 */
	private static final Hashtable namesByCondition = new Hashtable();
	static {
		ErrorPacket.namesByCondition.put (ErrorPacket.BAD_REQUEST, "bad-request");
		ErrorPacket.namesByCondition.put (ErrorPacket.CONFLICT, "conflict");
		ErrorPacket.namesByCondition.put (ErrorPacket.FEATURE_NOT_IMPLEMENTED,
			"feature-not-implemented");
		ErrorPacket.namesByCondition.put (ErrorPacket.FORBIDDEN, "forbidden");
		ErrorPacket.namesByCondition.put (ErrorPacket.GONE, "gone");
		ErrorPacket.namesByCondition.put (ErrorPacket.INTERNAL_SERVER_ERROR,
			"internal-server-error");
		ErrorPacket.namesByCondition.put (ErrorPacket.ITEM_NOT_FOUND,
			"item-not-found");
		ErrorPacket.namesByCondition.put (ErrorPacket.JID_MALFORMED,
			"jid-malformed");
		ErrorPacket.namesByCondition.put (ErrorPacket.NOT_ACCEPTABLE,
			"not-acceptable");
		ErrorPacket.namesByCondition.put (ErrorPacket.NOT_ALLOWED,
			"not-allowed");
		ErrorPacket.namesByCondition.put (ErrorPacket.PAYMENT_REQUIRED,
			"payment-required");
		ErrorPacket.namesByCondition.put (ErrorPacket.RECIPIENT_UNAVAILABLE,
			"recipient-unavailable");
		ErrorPacket.namesByCondition.put (ErrorPacket.REDIRECT, "redirect");
		ErrorPacket.namesByCondition.put (ErrorPacket.REGISTRATION_REQUIRED,
			"registration-required");
		ErrorPacket.namesByCondition.put (ErrorPacket.REMOTE_SERVER_NOT_FOUND,
			"remote-server-not-found");
		ErrorPacket.namesByCondition.put (ErrorPacket.REMOTE_SERVER_TIMEOUT,
			"remote-server-timeout");
		ErrorPacket.namesByCondition.put (ErrorPacket.RESOURCE_CONSTRAINT,
			"resource-constraint");
		ErrorPacket.namesByCondition.put (ErrorPacket.SERVICE_UNAVAILABLE,
			"service-unavailable");
		ErrorPacket.namesByCondition.put (ErrorPacket.SUBSCRIPTION_REQUIRED,
			"subscription-required");
		ErrorPacket.namesByCondition.put (ErrorPacket.UNDEFINED_CONDITION,
			"undefined-condition");
		ErrorPacket.namesByCondition.put (ErrorPacket.UNEXPECTED_REQUEST,
			"unexpected-request");
	}

	/**
	 * Maps the five type names to the TYPE_ codes, and typeNames below holds the same pairs
	 * reversed.
	 */
	private static final Hashtable typesByName = new Hashtable();
	static {
		ErrorPacket.typesByName.put ("auth", ErrorPacket.TYPE_AUTH);
		ErrorPacket.typesByName.put ("cancel", ErrorPacket.TYPE_CANCEL);
		ErrorPacket.typesByName.put ("continue", ErrorPacket.TYPE_CONTINUE);
		ErrorPacket.typesByName.put ("modify", ErrorPacket.TYPE_MODIFY);
		ErrorPacket.typesByName.put ("wait", ErrorPacket.TYPE_WAIT);
	}

	private static final Hashtable typeNames = new Hashtable();
	static {
		ErrorPacket.typeNames.put (ErrorPacket.TYPE_AUTH, "auth");
		ErrorPacket.typeNames.put (ErrorPacket.TYPE_CANCEL, "cancel");
		ErrorPacket.typeNames.put (ErrorPacket.TYPE_CONTINUE, "continue");
		ErrorPacket.typeNames.put (ErrorPacket.TYPE_MODIFY, "modify");
		ErrorPacket.typeNames.put (ErrorPacket.TYPE_WAIT, "wait");
	}

	/**
	 * Zero means no type was recognised, since every defined type code starts at 1.
	 */
	private int errorType = 0;
	/**
	 * Zero means no condition is set yet, and setCondition relies on this to route its first call.
	 */
	private int condition = 0;
	/**
	 * Holds the code returned by getSubcondition, or zero when there is none.
	 */
	private int flags = 0;
	/**
	 * Null until addChild is first called.
	 */
	private Vector children = null;

	/**
	 * Returns the fixed code 3, where IqPacket returns 2 for the same method.
	 */
	public final int getValue() {return 3;}

	public ErrorPacket() {}

	public ErrorPacket(String type) {this(type, 0);}

	/**
	 * Resolves the type name through typesByName, so "modify" gives 4 while null or an unlisted
	 * name such as "retry" gives 0.
	 */
	public ErrorPacket(String type, int what) {
    int flags = 0;
  	Integer value;
		if (null != type && null != (value = (Integer)
				ErrorPacket.typesByName.get(type))) {
			flags = value.intValue();
		}
		this.errorType = flags;
	}

	public final int getErrorType() {return this.errorType;}

	public final void setErrorType(int type) {this.errorType = type;}

	public final int getLevel() {return 0;}

	// a second condition element qualifies the first
	public final void setCondition(int condition) {
		// While the condition is zero the call stores it; after that, each call overwrites the
		// subcondition. So setCondition(7) then setCondition(2) gives condition 7 and subcondition
		// 2. If 0 is passed first, the condition stays empty and the next call still fills it.
		if (this.condition == 0) {
			this.condition = condition;
		} else {
			this.flags = condition;
		}
	}

	public final int getCondition() {return this.condition;}

	public final int getSubcondition() {return this.flags;}

	/**
	 * Keeps children in the order they were added.
	 */
	public final void addChild(XmlElement child) {
		if (null == this.children) {
			this.children = new Vector();
		}
		this.children.addElement (child);
	}
}
