/*
 * A checked exception that carries an integer code and rejects -1 when it is constructed.
 */
package unnamed;

public final class ErrorCodeException
extends Exception
{
	private int code;

	ErrorCodeException(int code)
	{
		this.code = code;
		if(code == -1)
			throw new IllegalArgumentException();
		else
			return;
	}
}
