package unnamed;

public final class SaslAbort implements ValueProvider2 {

    public final int getValue() {
        return 19;
    }
}
