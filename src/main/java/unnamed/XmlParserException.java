package unnamed;

public class XmlParserException
extends Exception
{
	public XmlParserException()
	{
	}

	public XmlParserException(short errorcode)
	{
		if(errorcode < 0 || errorcode > 3)
			throw new IllegalArgumentException("invalid parser exception: "
												+ errorcode);
	}
}
