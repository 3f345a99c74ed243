package unnamed;

public final class SessionResult extends NamedOwnedItem {
    public final int getValue() {
        return 0x17;
    }
}
