/*
 * Maps XMPP stanza error condition names and error type names to small integer codes and back,
 * using four static hashtables that are filled once in the static initializer. Condition codes run
 * from 1 to 21 and type codes from 1 to 5, so the two numbering schemes overlap, and a code only
 * has meaning together with the table it came from. The two-argument constructor looks up the type
 * name in typeCodes. The instance holds no fields, and getValue returns a fixed number.
 */
package unnamed;

public final class StanzaError
implements ValueProvider2
{
	/**
	 * Type codes follow the alphabetical order of the type names: auth 1, cancel 2, continue 3,
	 * modify 4, wait 5.
	 */
	private static Integer AUTH = new Integer(1);

	private static Integer CANCEL = new Integer(2);

	private static Integer CONTINUE = new Integer(3);

	private static Integer MODIFY = new Integer(4);

	private static Integer WAIT = new Integer(5);

	/**
	 * Condition codes are numbered 1 to 21 in alphabetical order of the condition names, from
	 * bad-request at 1 to unexpected-request at 21.
	 */
	private static Integer BAD_REQUEST = new Integer(1);

	private static Integer CONFLICT = new Integer(2);

	private static Integer FEATURE_NOT_IMPLEMENTED = new Integer(3);

	private static Integer FORBIDDEN = new Integer(4);

	private static Integer GONE = new Integer(5);

	private static Integer INTERNAL_SERVER_ERROR = new Integer(6);

	private static Integer ITEM_NOT_FOUND = new Integer(7);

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

	/**
	 * Keyed by the condition name string, it returns the shared Integer constant, so looking up
	 * "gone" yields 5.
	 */
	private static final java.util.Hashtable conditionCodes;

	/**
	 * The inverse of conditionCodes. Integer keys compare by value, so new Integer(5) also finds
	 * "gone".
	 */
	private static final java.util.Hashtable conditionNames;

	private static final java.util.Hashtable typeCodes;

	private static final java.util.Hashtable typeNames;

	/**
	 * Each forward table and its inverse must change together: adding a condition needs a new
	 * constant, a put in conditionCodes and a matching put in conditionNames.
	 */
	static
	{
		conditionCodes = new java.util.Hashtable();
		conditionCodes.put("bad-request", BAD_REQUEST);
		conditionCodes.put("conflict", CONFLICT);
		conditionCodes.put("feature-not-implemented", FEATURE_NOT_IMPLEMENTED);
		conditionCodes.put("forbidden", FORBIDDEN);
		conditionCodes.put("gone", GONE);
		conditionCodes.put("internal-server-error", INTERNAL_SERVER_ERROR);
		conditionCodes.put("item-not-found", ITEM_NOT_FOUND);
		conditionCodes.put("jid-malformed", JID_MALFORMED);
		conditionCodes.put("not-acceptable", NOT_ACCEPTABLE);
		conditionCodes.put("not-allowed", NOT_ALLOWED);
		conditionCodes.put("payment-required", PAYMENT_REQUIRED);
		conditionCodes.put("recipient-unavailable", RECIPIENT_UNAVAILABLE);
		conditionCodes.put("redirect", REDIRECT);
		conditionCodes.put("registration-required", REGISTRATION_REQUIRED);
		conditionCodes.put("remote-server-not-found", REMOTE_SERVER_NOT_FOUND);
		conditionCodes.put("remote-server-timeout", REMOTE_SERVER_TIMEOUT);
		conditionCodes.put("resource-constraint", RESOURCE_CONSTRAINT);
		conditionCodes.put("service-unavailable", SERVICE_UNAVAILABLE);
		conditionCodes.put("subscription-required", SUBSCRIPTION_REQUIRED);
		conditionCodes.put("undefined-condition", UNDEFINED_CONDITION);
		conditionCodes.put("unexpected-request", UNEXPECTED_REQUEST);
		conditionNames = new java.util.Hashtable();
		conditionNames.put(BAD_REQUEST, "bad-request");
		conditionNames.put(CONFLICT, "conflict");
		conditionNames.put(FEATURE_NOT_IMPLEMENTED, "feature-not-implemented");
		conditionNames.put(FORBIDDEN, "forbidden");
		conditionNames.put(GONE, "gone");
		conditionNames.put(INTERNAL_SERVER_ERROR, "internal-server-error");
		conditionNames.put(ITEM_NOT_FOUND, "item-not-found");
		conditionNames.put(JID_MALFORMED, "jid-malformed");
		conditionNames.put(NOT_ACCEPTABLE, "not-acceptable");
		conditionNames.put(NOT_ALLOWED, "not-allowed");
		conditionNames.put(PAYMENT_REQUIRED, "payment-required");
		conditionNames.put(RECIPIENT_UNAVAILABLE, "recipient-unavailable");
		conditionNames.put(REDIRECT, "redirect");
		conditionNames.put(REGISTRATION_REQUIRED, "registration-required");
		conditionNames.put(REMOTE_SERVER_NOT_FOUND, "remote-server-not-found");
		conditionNames.put(REMOTE_SERVER_TIMEOUT, "remote-server-timeout");
		conditionNames.put(RESOURCE_CONSTRAINT, "resource-constraint");
		conditionNames.put(SERVICE_UNAVAILABLE, "service-unavailable");
		conditionNames.put(SUBSCRIPTION_REQUIRED, "subscription-required");
		conditionNames.put(UNDEFINED_CONDITION, "undefined-condition");
		conditionNames.put(UNEXPECTED_REQUEST, "unexpected-request");
		typeCodes = new java.util.Hashtable();
		typeCodes.put("auth", AUTH);
		typeCodes.put("cancel", CANCEL);
		typeCodes.put("continue", CONTINUE);
		typeCodes.put("modify", MODIFY);
		typeCodes.put("wait", WAIT);
		typeNames = new java.util.Hashtable();
		typeNames.put(AUTH, "auth");
		typeNames.put(CANCEL, "cancel");
		typeNames.put(CONTINUE, "continue");
		typeNames.put(MODIFY, "modify");
		typeNames.put(WAIT, "wait");
	}

	public StanzaError()
	{
	}

	/**
	 * A type name missing from the table leaves typeCode at 0, which no type uses, while "wait"
	 * gives 5. A null type makes Hashtable.get throw NullPointerException, and the code argument
	 * is never read.
	 */
	public StanzaError(String type, int code)
	{
		// the resolved type code is computed but not stored
		int typeCode = 0;
		Integer tmp = (Integer)typeCodes.get(type);
		if (tmp != null)
			typeCode = tmp.intValue();
	}

	/**
	 * The result is a constant and does not depend on the constructor arguments.
	 */
	public final int getValue()
	{
		return 7;
	}
}
