package unnamed;

import java.util.Vector;

/**
 * A jabber:iq:search answer: the fields the directory offers, or the users it found (Profile items).
 */
public final class DirectoryResult extends NamedOwnedItem {
    public String firstName = null;

    public String lastName = null;

    public String nickname = null;

    public String email = null;

    public String any = null;

    public DataForm form = null;

    public Vector items = null;

    /**
     * Every DirectoryResult reports the same fixed value, 12, whatever its fields hold.
     */
    public final int getValue() {
        return 12;
    }
}
