package unnamed;

import java.util.Hashtable;

public final class ErrorConditions implements ValueProvider2 {

	public static final Integer badFormat = new Integer(1);
	public static final Integer badNamespacePrefix = new Integer(2);
	public static final Integer conflict = new Integer(3);
	public static final Integer connectionTimeout = new Integer(4);
	public static final Integer hostGone = new Integer(5);
	public static final Integer hostUnknown = new Integer(6);
	public static final Integer improperAddressing = new Integer(7);
	public static final Integer internalServerError = new Integer(8);
	public static final Integer invalidFrom = new Integer(9);
	public static final Integer invalidId = new Integer(10);
	public static final Integer invalidNamespace = new Integer(11);
	public static final Integer invalidXml = new Integer(12);
	public static final Integer notAuthorized = new Integer(13);
	public static final Integer policyViolation = new Integer(14);
	public static final Integer remoteConnectionFailed = new Integer(15);
	public static final Integer resourceConstraint = new Integer(16);
	public static final Integer restrictedXml = new Integer(17);
	public static final Integer seeOtherHost = new Integer(18);
	public static final Integer systemShutdown = new Integer(19);
	public static final Integer undefinedCondition = new Integer(20);
	public static final Integer unsupportedEncoding = new Integer(21);
	public static final Integer unsupportedStanzaType = new Integer(22);
	public static final Integer unsupportedVersion = new Integer(23);
	public static final Integer xmlNotWellFormed = new Integer(24);

	private static final Hashtable codeByName;
	private static final Hashtable nameByCode;

	static {
		codeByName = new Hashtable();
		ErrorConditions.codeByName.put("bad-format", badFormat);
		ErrorConditions.codeByName.put("bad-namespace-prefix", badNamespacePrefix);
		ErrorConditions.codeByName.put("conflict", conflict);
		ErrorConditions.codeByName.put("connection-timeout", connectionTimeout);
		ErrorConditions.codeByName.put("host-gone", hostGone);
		ErrorConditions.codeByName.put("host-unknown", hostUnknown);
		ErrorConditions.codeByName.put("improper-addressing", improperAddressing);
		ErrorConditions.codeByName.put("internal-server-error", internalServerError);
		ErrorConditions.codeByName.put("invalid-from", invalidFrom);
		ErrorConditions.codeByName.put("invalid-id", invalidId);
		ErrorConditions.codeByName.put("invalid-namespace", invalidNamespace);
		ErrorConditions.codeByName.put("invalid-xml", invalidXml);
		ErrorConditions.codeByName.put("not-authorized", notAuthorized);
		ErrorConditions.codeByName.put("policy-violation", policyViolation);
		ErrorConditions.codeByName.put("remote-connection-failed", remoteConnectionFailed);
		ErrorConditions.codeByName.put("resource-constraint", resourceConstraint);
		ErrorConditions.codeByName.put("restricted-xml", restrictedXml);
		ErrorConditions.codeByName.put("see-other-host", seeOtherHost);
		ErrorConditions.codeByName.put("system-shutdown", systemShutdown);
		ErrorConditions.codeByName.put("undefined-condition", undefinedCondition);
		ErrorConditions.codeByName.put("unsupported-encoding", unsupportedEncoding);
		ErrorConditions.codeByName.put("unsupported-stanza-type", unsupportedStanzaType);
		ErrorConditions.codeByName.put("unsupported-version", unsupportedVersion);
		ErrorConditions.codeByName.put("xml-not-well-formed", xmlNotWellFormed);

		nameByCode = new Hashtable();
		ErrorConditions.nameByCode.put(badFormat, "bad-format");
		ErrorConditions.nameByCode.put(badNamespacePrefix, "bad-namespace-prefix");
		ErrorConditions.nameByCode.put(conflict, "conflict");
		ErrorConditions.nameByCode.put(connectionTimeout, "connection-timeout");
		ErrorConditions.nameByCode.put(hostGone, "host-gone");
		ErrorConditions.nameByCode.put(hostUnknown, "host-unknown");
		ErrorConditions.nameByCode.put(improperAddressing, "improper-addressing");
		ErrorConditions.nameByCode.put(internalServerError, "internal-server-error");
		ErrorConditions.nameByCode.put(invalidFrom, "invalid-from");
		ErrorConditions.nameByCode.put(invalidId, "invalid-id");
		ErrorConditions.nameByCode.put(invalidNamespace, "invalid-namespace");
		ErrorConditions.nameByCode.put(invalidXml, "invalid-xml");
		ErrorConditions.nameByCode.put(notAuthorized, "not-authorized");
		ErrorConditions.nameByCode.put(policyViolation, "policy-violation");
		ErrorConditions.nameByCode.put(remoteConnectionFailed, "remote-connection-failed");
		ErrorConditions.nameByCode.put(resourceConstraint, "resource-constraint");
		ErrorConditions.nameByCode.put(restrictedXml, "restricted-xml");
		ErrorConditions.nameByCode.put(seeOtherHost, "see-other-host");
		ErrorConditions.nameByCode.put(systemShutdown, "system-shutdown");
		ErrorConditions.nameByCode.put(undefinedCondition, "undefined-condition");
		ErrorConditions.nameByCode.put(unsupportedEncoding, "unsupported-encoding");
		ErrorConditions.nameByCode.put(unsupportedStanzaType, "unsupported-stanza-type");
		ErrorConditions.nameByCode.put(unsupportedVersion, "unsupported-version");
		ErrorConditions.nameByCode.put(xmlNotWellFormed, "xml-not-well-formed");
	}

	public final int getValue() {
		return 5;
	}
}
