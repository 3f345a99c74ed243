package unnamed;

/**
 * Provides access to the numeric, integer value.
 */
public interface ValueProvider2
{
    /**
     * Returns the object's numeric value.
     *
     * @return value to return
     */
    public int getValue();
}
