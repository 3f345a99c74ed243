package unnamed;

/**
 * Base class for stanzas with destination and source addresses, a type and an optional error.
 */
public abstract class IqStanza extends TreeNode {
    /** The destination JID. */
    protected String to = null;

    /** The source JID. */
    protected String from = null;

    /** The stanza type. */
    protected int type = 0;

    protected String language = null;

    /** The error to embed in the outgoing stanza. */
    private XmppError error = null;

    /**
     * Creates a stanza with the given type.
     *
     * @param type the stanza type
     */
    public IqStanza(int type) {
        this.type = type;
    }

    /**
     * Sets the destination JID.
     *
     * @param to the JID
     */
    public final void setTo(String to) {
        this.to = to;
    }

    /**
     * Sets the source JID.
     *
     * @param from the JID
     */
    public final void setFrom(String from) {
        this.from = from;
    }

    /**
     * Sets the stanza type.
     *
     * @param type the type constant
     */
    public final void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the error to embed in the outgoing stanza.
     *
     * @param error the XmppError
     */
    public final void setError(XmppError error) {
        this.error = error;
    }

    /**
     * Writes any pending error node into the given container and marks it as an error.
     *
     * @param container the parent container element
     */
    protected final void writeError(XmlElement container) {
        // With no error set, the container is left unchanged.
        if (this.error != null) {
            XmlElement errorNode = this.error.createNode();
            // Overwrites any type attribute already set, so an embedded error always reports type
            // "error". Call this after writing the type, or the error type would be replaced.
            container.setAttribute("type", "error");
            container.addChild(errorNode);
        }
    }
}
