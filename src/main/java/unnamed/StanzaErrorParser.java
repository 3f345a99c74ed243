/*
 * Goes through the children of the given element in order. A "text" child has its xml:lang
 * attribute read, and any other child name is compared against a fixed list of stream error
 * condition names, each paired with an ErrorConditions constant. After the loop, a newly
 * constructed ErrorConditions object is passed to Listener2.registerListener.
 */
package unnamed;

/**
 * Walks the child nodes of a received stream error, looks up the condition
 * of each child and reports a new ErrorConditions object to the Listener2.
 */
public final class StanzaErrorParser extends Listener2 {

    /**
     * The element must be non-null; a childless element skips the loop and still registers a fresh
     * ErrorConditions.
     */
    public final void process(XmlElement element) {
        ErrorConditions errorConds = new ErrorConditions();
        for (int i = 0; i < element.getChildCount(); i++) {
            XmlElement el = element.getChild(i);
            final String nodeName = el.getName();
            // A "text" child carries a readable message rather than a condition, so it is kept out
            // of the condition lookup.
            if ("text".equals(nodeName)) {
                final String lang = el.getAttribute("xml:lang");
            } else {
                // Names are matched exactly and case-sensitively; since equals is called on the
                // literal, a null name simply matches no branch.
                int errorCode;
                // At most one branch matches because the names are distinct, e.g. a child named
                // "see-other-host" selects ErrorConditions.SEE_OTHER_HOST.
                if ("bad-format".equals(nodeName)) {
                    errorCode = ErrorConditions.BAD_FORMAT;
                } else if ("bad-namespace-prefix".equals(nodeName)) {
                    errorCode = ErrorConditions.BAD_NAMESPACE_PREFIX;
                } else if ("conflict".equals(nodeName)) {
                    errorCode = ErrorConditions.CONFLICT;
                } else if ("connection-timeout".equals(nodeName)) {
                    errorCode = ErrorConditions.CONNECTION_TIMEOUT;
                } else if ("host-gone".equals(nodeName)) {
                    errorCode = ErrorConditions.HOST_GONE;
                } else if ("host-unknown".equals(nodeName)) {
                    errorCode = ErrorConditions.HOST_UNKNOWN;
                } else if ("improper-addressing".equals(nodeName)) {
                    errorCode = ErrorConditions.IMPROPER_ADDRESSING;
                } else if ("internal-server-error".equals(nodeName)) {
                    errorCode = ErrorConditions.INTERNAL_SERVER_ERROR;
                } else if ("invalid-from".equals(nodeName)) {
                    errorCode = ErrorConditions.INVALID_FROM;
                } else if ("invalid-id".equals(nodeName)) {
                    errorCode = ErrorConditions.INVALID_ID;
                } else if ("invalid-namespace".equals(nodeName)) {
                    errorCode = ErrorConditions.INVALID_NAMESPACE;
                } else if ("invalid-xml".equals(nodeName)) {
                    errorCode = ErrorConditions.INVALID_XML;
                } else if ("not-authorized".equals(nodeName)) {
                    errorCode = ErrorConditions.NOT_AUTHORIZED;
                } else if ("policy-violation".equals(nodeName)) {
                    errorCode = ErrorConditions.POLICY_VIOLATION;
                } else if ("remote-connection-failed".equals(nodeName)) {
                    errorCode = ErrorConditions.REMOTE_CONNECTION_FAILED;
                } else if ("resource-constraint".equals(nodeName)) {
                    errorCode = ErrorConditions.RESOURCE_CONSTRAINT;
                } else if ("restricted-xml".equals(nodeName)) {
                    errorCode = ErrorConditions.RESTRICTED_XML;
                } else if ("see-other-host".equals(nodeName)) {
                    errorCode = ErrorConditions.SEE_OTHER_HOST;
                } else if ("system-shutdown".equals(nodeName)) {
                    errorCode = ErrorConditions.SYSTEM_SHUTDOWN;
                } else if ("undefined-condition".equals(nodeName)) {
                    errorCode = ErrorConditions.UNDEFINED_CONDITION;
                } else if ("unsupported-encoding".equals(nodeName)) {
                    errorCode = ErrorConditions.UNSUPPORTED_ENCODING;
                } else if ("unsupported-stanza-type".equals(nodeName)) {
                    errorCode = ErrorConditions.UNSUPPORTED_STANZA_TYPE;
                } else if ("unsupported-version".equals(nodeName)) {
                    errorCode = ErrorConditions.UNSUPPORTED_VERSION;
                } else if ("xml-not-well-formed".equals(nodeName)) {
                    errorCode = ErrorConditions.XML_NOT_WELL_FORMED;
                }
            }
        }

        // Runs once per process call, after all children are visited, with the object created
        // before the loop.
        Listener2.registerListener(errorConds);
    }
}
