package unnamed;

/**
 * An item of a privacy list (XEP-0016): its action (1 allow, 2 deny), its order and
 * whether it covers outgoing presence.
 */
public final class ConnectionState {
    public int action = 0;
    /**
     * Null until setValue, so an unset order is told apart from order 0.
     */
    public Integer value = null;
    public boolean presenceOut = false;

    public ConnectionState(PrivacyListQuery query) {
    }

    public final void setValue(int order) {
        this.value = new Integer(order);
    }
}
