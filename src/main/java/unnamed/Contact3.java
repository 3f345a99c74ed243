package unnamed;

public final class Contact3 implements ValueProvider2 {
    public String userId = null;
    public int statusCode = -1;
    public String displayName = null;
    public String statusText = null;
    public int type = -1;
    public StatusInfo location = null;
    public OptionHolder group = null;

    public final int getValue() {
        return 9;
    }
}
