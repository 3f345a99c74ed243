/*
 * Checked exception, created either without a message or with a string message.
 */
package unnamed;

 public final class ValidationException
    extends Exception
{
    public ValidationException()
    {
        super();
    }

    public ValidationException(String cause)
    {
        super(cause);
    }
}
