package unnamed;

public final class BindResult extends NamedOwnedItem
{
    public String jid;

    public BindResult()
    {
        jid = null;
    }

    public final int getValue()
    {
        return 22;
    }
}
