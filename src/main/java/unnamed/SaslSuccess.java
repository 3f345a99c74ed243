package unnamed;

public final class SaslSuccess implements ValueProvider2 {
    public final int getValue() {
        return 17;
    }
}
