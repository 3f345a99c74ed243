/*
 * Implements ValueProvider2 by always returning the constant 1.
 */
package unnamed;

public final class StreamStarted
    implements ValueProvider2
{
	public final int getValue()
	{
		return 1;
	}
}
