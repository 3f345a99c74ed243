/*
 * Numbers the stream error conditions 1 to 24 as Integer constants and keeps two lookup tables,
 * one from condition name to code and one back. Both tables are filled once in the static
 * initializer. The keys and values are these same Integer objects, but Hashtable lookup uses
 * equals and hashCode, so any Integer of equal value finds its entry. Name lookups are
 * case-sensitive String matches. The class also returns a fixed number through ValueProvider2.
 */
package unnamed;

import java.util.Hashtable;

public final class ErrorConditions implements ValueProvider2 {

	/**
	 * Codes run contiguously from 1 upward in the order of the names; a new condition needs a new
	 * constant plus an entry in both tables.
	 */
	public static final Integer BAD_FORMAT = new Integer(1);
	public static final Integer BAD_NAMESPACE_PREFIX = new Integer(2);
	public static final Integer CONFLICT = new Integer(3);
	public static final Integer CONNECTION_TIMEOUT = new Integer(4);
	public static final Integer HOST_GONE = new Integer(5);
	public static final Integer HOST_UNKNOWN = new Integer(6);
	public static final Integer IMPROPER_ADDRESSING = new Integer(7);
	public static final Integer INTERNAL_SERVER_ERROR = new Integer(8);
	public static final Integer INVALID_FROM = new Integer(9);
	public static final Integer INVALID_ID = new Integer(10);
	public static final Integer INVALID_NAMESPACE = new Integer(11);
	public static final Integer INVALID_XML = new Integer(12);
	public static final Integer NOT_AUTHORIZED = new Integer(13);
	public static final Integer POLICY_VIOLATION = new Integer(14);
	public static final Integer REMOTE_CONNECTION_FAILED = new Integer(15);
	public static final Integer RESOURCE_CONSTRAINT = new Integer(16);
	public static final Integer RESTRICTED_XML = new Integer(17);
	public static final Integer SEE_OTHER_HOST = new Integer(18);
	public static final Integer SYSTEM_SHUTDOWN = new Integer(19);
	public static final Integer UNDEFINED_CONDITION = new Integer(20);
	public static final Integer UNSUPPORTED_ENCODING = new Integer(21);
	public static final Integer UNSUPPORTED_STANZA_TYPE = new Integer(22);
	public static final Integer UNSUPPORTED_VERSION = new Integer(23);
	public static final Integer XML_NOT_WELL_FORMED = new Integer(24);

	/**
	 * Name-to-code table; it holds exactly the 24 pairs put below and is not changed after class
	 * initialization.
	 */
	private static final Hashtable codeByName;
	/**
	 * Code-to-name table, the inverse of codeByName; each put into it must mirror one put into
	 * codeByName, or a round trip from name to code to name gives a different result.
	 */
	private static final Hashtable nameByCode;

	static {
		// Hashtable rejects null keys and values; the constants above are initialized first
		// because static initializers run in textual order.
		codeByName = new Hashtable();
		ErrorConditions.codeByName.put("bad-format", BAD_FORMAT);
		ErrorConditions.codeByName.put("bad-namespace-prefix", BAD_NAMESPACE_PREFIX);
		ErrorConditions.codeByName.put("CONFLICT", CONFLICT);
		ErrorConditions.codeByName.put("connection-timeout", CONNECTION_TIMEOUT);
		ErrorConditions.codeByName.put("host-gone", HOST_GONE);
		ErrorConditions.codeByName.put("host-unknown", HOST_UNKNOWN);
		ErrorConditions.codeByName.put("improper-addressing", IMPROPER_ADDRESSING);
		ErrorConditions.codeByName.put("internal-server-error", INTERNAL_SERVER_ERROR);
		ErrorConditions.codeByName.put("invalid-from", INVALID_FROM);
		ErrorConditions.codeByName.put("invalid-id", INVALID_ID);
		ErrorConditions.codeByName.put("invalid-namespace", INVALID_NAMESPACE);
		ErrorConditions.codeByName.put("invalid-xml", INVALID_XML);
		ErrorConditions.codeByName.put("not-authorized", NOT_AUTHORIZED);
		ErrorConditions.codeByName.put("policy-violation", POLICY_VIOLATION);
		ErrorConditions.codeByName.put("remote-connection-failed", REMOTE_CONNECTION_FAILED);
		ErrorConditions.codeByName.put("resource-constraint", RESOURCE_CONSTRAINT);
		ErrorConditions.codeByName.put("restricted-xml", RESTRICTED_XML);
		ErrorConditions.codeByName.put("see-other-host", SEE_OTHER_HOST);
		ErrorConditions.codeByName.put("system-shutdown", SYSTEM_SHUTDOWN);
		ErrorConditions.codeByName.put("undefined-condition", UNDEFINED_CONDITION);
		ErrorConditions.codeByName.put("unsupported-encoding", UNSUPPORTED_ENCODING);
		ErrorConditions.codeByName.put("unsupported-stanza-type", UNSUPPORTED_STANZA_TYPE);
		ErrorConditions.codeByName.put("unsupported-version", UNSUPPORTED_VERSION);
		ErrorConditions.codeByName.put("xml-not-well-formed", XML_NOT_WELL_FORMED);

		// The same 24 pairs, keyed the other way round.
		nameByCode = new Hashtable();
		ErrorConditions.nameByCode.put(BAD_FORMAT, "bad-format");
		ErrorConditions.nameByCode.put(BAD_NAMESPACE_PREFIX, "bad-namespace-prefix");
		ErrorConditions.nameByCode.put(CONFLICT, "CONFLICT");
		ErrorConditions.nameByCode.put(CONNECTION_TIMEOUT, "connection-timeout");
		ErrorConditions.nameByCode.put(HOST_GONE, "host-gone");
		ErrorConditions.nameByCode.put(HOST_UNKNOWN, "host-unknown");
		ErrorConditions.nameByCode.put(IMPROPER_ADDRESSING, "improper-addressing");
		ErrorConditions.nameByCode.put(INTERNAL_SERVER_ERROR, "internal-server-error");
		ErrorConditions.nameByCode.put(INVALID_FROM, "invalid-from");
		ErrorConditions.nameByCode.put(INVALID_ID, "invalid-id");
		ErrorConditions.nameByCode.put(INVALID_NAMESPACE, "invalid-namespace");
		ErrorConditions.nameByCode.put(INVALID_XML, "invalid-xml");
		ErrorConditions.nameByCode.put(NOT_AUTHORIZED, "not-authorized");
		ErrorConditions.nameByCode.put(POLICY_VIOLATION, "policy-violation");
		ErrorConditions.nameByCode.put(REMOTE_CONNECTION_FAILED, "remote-connection-failed");
		ErrorConditions.nameByCode.put(RESOURCE_CONSTRAINT, "resource-constraint");
		ErrorConditions.nameByCode.put(RESTRICTED_XML, "restricted-xml");
		ErrorConditions.nameByCode.put(SEE_OTHER_HOST, "see-other-host");
		ErrorConditions.nameByCode.put(SYSTEM_SHUTDOWN, "system-shutdown");
		ErrorConditions.nameByCode.put(UNDEFINED_CONDITION, "undefined-condition");
		ErrorConditions.nameByCode.put(UNSUPPORTED_ENCODING, "unsupported-encoding");
		ErrorConditions.nameByCode.put(UNSUPPORTED_STANZA_TYPE, "unsupported-stanza-type");
		ErrorConditions.nameByCode.put(UNSUPPORTED_VERSION, "unsupported-version");
		ErrorConditions.nameByCode.put(XML_NOT_WELL_FORMED, "xml-not-well-formed");
	}

	/**
	 * Returns the fixed value 5 for every instance; no state is read.
	 */
	public final int getValue() {
		return 5;
	}
}
