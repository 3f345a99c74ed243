package unnamed;

/**
 * A pubsub iq (XEP-0060) that was read from the stream.
 */
public final class FixedTypeCode extends NamedOwnedItem {
    public final int getValue() {
        return 11;
    }
}
