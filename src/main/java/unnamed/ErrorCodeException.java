package unnamed;

public final class ErrorCodeException
extends Exception
{
	private int code;

	ErrorCodeException(int i)
	{
		code = i;
		if(i == -1)
			throw new IllegalArgumentException();
		else
			return;
	}
}
