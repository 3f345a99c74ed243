package unnamed;

public final class ServerSaslResponse implements ValueProvider2 {
	public final int getValue() {return 21;}
}
