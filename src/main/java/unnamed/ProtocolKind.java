package unnamed;

public final class ProtocolKind extends NamedOwnedItem {
	public VCard2 vcard = null;

	public ProtocolKind() {
		
	}
	
	public final int getValue() {
		return 6;
	}
}
