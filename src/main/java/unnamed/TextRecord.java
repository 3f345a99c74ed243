/*
 * A NamedOwnedItem holding a public jid string and reporting value 22.
 */
package unnamed;

public final class TextRecord extends NamedOwnedItem
{
    public String jid;

    public TextRecord()
    {
        jid = null;
    }

    public final int getValue()
    {
        return 22;
    }
}
