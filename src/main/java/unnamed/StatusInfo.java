/*
 * Holds three optional texts, null at start, and reports the constant 1002 as its value.
 */
package unnamed;

public final class StatusInfo implements ValueProvider2
{
    public String title;
    public String message;
    public String detail;

    public StatusInfo()
    {
        title = null;
        message = null;
        detail = null;
    }

    public final int getValue()
    {
        return 1002;
    }
}
