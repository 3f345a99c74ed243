/*
 * A mutable holder for an error's code, condition, type and text, which start as -1 and null until
 * they are filled.
 */
package unnamed;

public final class ErrorInfo
{
	public int code;

	public String condition;

	public String type;

	public String text;

	public ErrorInfo(ItemListPacket itemlistpacket)
	{
		code = -1;
		condition = null;
		type = null;
		text = null;
	}
}
