package unnamed;

public final class IqPacket extends NamedOwnedItem {
	public final int getKind() {return 2;}
}
