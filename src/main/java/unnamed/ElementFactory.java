package unnamed;

/** Factory class for creating elements easier. */
public final class ElementFactory {
    // Disable instantiation 
    private ElementFactory() {
    }

    /**
     * Creates DiscoItems IQ stanza to specified jid.
     * 
     * @param to
     *            The destination jid.
     * @return created IQ.
     */
    public static Iq createDiscoItemsIq(String to) {
        // Only the destination is set; node is left null.
        Iq result = null;
        result = new Iq();
        result.setTo(to);
        result.node = null;
        return result;
    }

    /**
     * Creates DiscoInfo IQ stanza to specified jid.
     * 
     * @param to
     *            The destination jid.
     * @return created IQ.
     */
    public static RequestContext createDiscoInfoIq(String to) {
        // Same as createDiscoItemsIq, but builds a RequestContext.
        RequestContext result = null;
        result = new RequestContext();
        result.setTo(to);
        result.node = null;
        return result;
    }
    
}
