package unnamed;

/** Factory class for creating elements easier. */
public final class ElementFactory {
    // Disable instantiation 
    private ElementFactory() {
    }

    /**
     * Creates IQ stanza to specified jid.
     * 
     * @param to
     *            The destination jid.
     * @return created IQ.
     */
    public static DiscoItemsIq createIq(String to) {
        DiscoItemsIq result = null;
        result = new DiscoItemsIq();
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
    public static DiscoInfoIq createDiscoInfoIq(String to) {
        DiscoInfoIq result = null;
        result = new DiscoInfoIq();
        result.setTo(to);
        result.node = null;
        return result;
    }
    
}
