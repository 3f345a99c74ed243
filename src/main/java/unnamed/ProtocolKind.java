/*
 * A NamedOwnedItem whose getValue always returns the constant 6.
 */
package unnamed;

public final class ProtocolKind extends NamedOwnedItem {
	
	public ProtocolKind() {
		
	}
	
	public final int getValue() {
		return 6;
	}
}
