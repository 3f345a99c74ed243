/*
 * Fills two pairs of static Hashtables once, in the static initializer. One pair maps condition
 * names to Integer codes 1..21 and back; the other maps error type names to codes 1..5 and back.
 * Type and condition codes overlap, since 1 means both auth and bad-request, which is why each
 * kind has its own pair. getValue returns the constant 7, and the two-argument constructor looks
 * up the type name's code.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Maps XMPP stanza error conditions and error types to integer codes and back.
 */
public final class XmppErrorCodes implements ValueProvider2 {

    // types

    private static Integer auth = new Integer(1);

    private static Integer cancel = new Integer(2);

    private static Integer continueType = new Integer(3);

    private static Integer modify = new Integer(4);

    private static Integer wait = new Integer(5);

    // conditions

    private static Integer badRequest = new Integer(1);

    /**
     * Condition codes run 1 to 21 in alphabetical order of the condition names, and the type codes
     * 1 to 5 follow the same order.
     */
    private static Integer conflict = new Integer(2);

    private static Integer featureNotImplemented = new Integer(3);

    private static Integer forbidden = new Integer(4);

    private static Integer gone = new Integer(5);

    private static Integer internalServerError = new Integer(6);

    private static Integer itemNotFound = new Integer(7);

    private static Integer jidMalformed = new Integer(8);

    private static Integer notAcceptable = new Integer(9);

    private static Integer notAllowed = new Integer(10);

    private static Integer paymentRequired = new Integer(11);

    private static Integer recipientUnavailable = new Integer(12);

    private static Integer redirect = new Integer(13);

    private static Integer registrationRequired = new Integer(14);

    private static Integer remoteServerNotFound = new Integer(15);

    private static Integer remoteServerTimeout = new Integer(16);

    private static Integer resourceConstraint = new Integer(17);

    private static Integer serviceUnavailable = new Integer(18);

    private static Integer subscriptionRequired = new Integer(19);

    private static Integer undefinedCondition = new Integer(20);

    private static Integer unexpectedRequest = new Integer(21);
    
    /**
     * Condition name to code, e.g. "bad-request" to 1 and "unexpected-request" to 21; a name not
     * in the table gives null from get.
     */
    private static final Hashtable conditionCodes = new Hashtable();

    /**
     * Code to condition name, the exact inverse of conditionCodes, e.g. 7 gives "item-not-found".
     */
    private static final Hashtable conditionNames = new Hashtable();

    /**
     * Type name to code, e.g. "auth" to 1 and "wait" to 5.
     */
    private static final Hashtable typeCodes = new Hashtable();

    private static final Hashtable typeNames = new Hashtable();

    static {
        // Each name is stored in both directions with the same Integer object. Adding a condition
        // therefore needs matching entries in conditionCodes and conditionNames alike.
        conditionCodes.put("bad-request", badRequest);
        conditionCodes.put("conflict", conflict);
        conditionCodes.put("feature-not-implemented", featureNotImplemented);
        conditionCodes.put("forbidden", forbidden);
        conditionCodes.put("gone", gone);
        conditionCodes.put("internal-server-error", internalServerError);
        conditionCodes.put("item-not-found", itemNotFound);
        conditionCodes.put("jid-malformed", jidMalformed);
        conditionCodes.put("not-acceptable", notAcceptable);
        conditionCodes.put("not-allowed", notAllowed);
        conditionCodes.put("payment-required", paymentRequired);
        conditionCodes.put("recipient-unavailable", recipientUnavailable);
        conditionCodes.put("redirect", redirect);
        conditionCodes.put("registration-required", registrationRequired);
        conditionCodes.put("remote-server-not-found", remoteServerNotFound);
        conditionCodes.put("remote-server-timeout", remoteServerTimeout);
        conditionCodes.put("resource-constraint", resourceConstraint);
        conditionCodes.put("service-unavailable", serviceUnavailable);
        conditionCodes.put("subscription-required", subscriptionRequired);
        conditionCodes.put("undefined-condition", undefinedCondition);
        conditionCodes.put("unexpected-request", unexpectedRequest);

        conditionNames.put(badRequest, "bad-request");
        conditionNames.put(conflict, "conflict");
        conditionNames.put(featureNotImplemented, "feature-not-implemented");
        conditionNames.put(forbidden, "forbidden");
        conditionNames.put(gone, "gone");
        conditionNames.put(internalServerError, "internal-server-error");
        conditionNames.put(itemNotFound, "item-not-found");
        conditionNames.put(jidMalformed, "jid-malformed");
        conditionNames.put(notAcceptable, "not-acceptable");
        conditionNames.put(notAllowed, "not-allowed");
        conditionNames.put(paymentRequired, "payment-required");
        conditionNames.put(recipientUnavailable, "recipient-unavailable");
        conditionNames.put(redirect, "redirect");
        conditionNames.put(registrationRequired, "registration-required");
        conditionNames.put(remoteServerNotFound, "remote-server-not-found");
        conditionNames.put(remoteServerTimeout, "remote-server-timeout");
        conditionNames.put(resourceConstraint, "resource-constraint");
        conditionNames.put(serviceUnavailable, "service-unavailable");
        conditionNames.put(subscriptionRequired, "subscription-required");
        conditionNames.put(undefinedCondition, "undefined-condition");
        conditionNames.put(unexpectedRequest, "unexpected-request");

        // Types

        typeCodes.put("auth", auth);
        typeCodes.put("cancel", cancel);
        typeCodes.put("continue", continueType);
        typeCodes.put("modify", modify);
        typeCodes.put("wait", wait);

        // Reverse lookups use Integer equals and hashCode, so any Integer with the same value
        // finds the name, not only these shared objects.
        typeNames.put(auth, "auth");
        typeNames.put(cancel, "cancel");
        typeNames.put(continueType, "continue");
        typeNames.put(modify, "modify");
        typeNames.put(wait, "wait");
    }

    public final int getValue() {
        return 7;
    }
    
    public XmppErrorCodes() {

    }

    /**
     * Type names match exactly and case-sensitively, e.g. "wait" gives 5 while "WAIT" gives no
     * code.
     */
    public XmppErrorCodes(final String type, final int condition) {
        // Stays 0, a value no type uses, when the name is unknown; a null type makes Hashtable.get
        // throw NullPointerException.
        int typeCode = 0;
        final Integer code;

        // Lookup type code.

        if ((code = (Integer) typeCodes.get(type)) != null) {
            typeCode = code.intValue();
        }
    }
}
