/*
 * A NamedOwnedItem whose getValue returns the fixed code 2.
 */
package unnamed;

public final class IqPacket extends NamedOwnedItem {
	public final int getValue() {return 2;}
}
