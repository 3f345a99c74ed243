package unnamed;

public final class TextRecord extends NamedOwnedItem
{
    public String text;

    public TextRecord()
    {
        text = null;
    }

    public final int getValue()
    {
        return 22;
    }
}
