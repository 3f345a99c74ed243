package unnamed;

public final class TypeOne
    implements ValueProvider2
{
	public final int getValue()
	{
		return 1;
	}
}
