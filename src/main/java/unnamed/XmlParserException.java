package unnamed;

public class XmlParserException
extends Exception
{
	public XmlParserException()
	{
	}

	public XmlParserException(short errorcode)
	{
		// the code goes into the message, so that a handler can tell the cause
		super("parser error " + errorcode);
		// Only codes 0 to 3 are accepted; any other value throws IllegalArgumentException.
		if(errorcode < 0 || errorcode > 3)
			throw new IllegalArgumentException("invalid parser exception: "
												+ errorcode);
	}
}
