package unnamed;

public final class VCardResult extends NamedOwnedItem {
	
	public VCardResult() {
		
	}
	
	public final int getValue() {
		return 6;
	}
}
