package unnamed;

/**
 * A jabber:iq:version query that another entity sent.
 */
public final class AccessPolicy extends NamedOwnedItem {
    public final int getValue() {
        return 24;
    }
}
