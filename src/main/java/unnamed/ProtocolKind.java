package unnamed;

public final class ProtocolKind extends StanzaHeader {
	
	public ProtocolKind() {
		
	}
	
	public final int getValue() {
		return 6;
	}
}
