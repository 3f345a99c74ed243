package unnamed;

import java.util.Vector;

/**
 * Factory for building roster and presence packets.
 * Cannot be instantiated; use the static factory methods.
 */
public final class PacketFactory {
    private PacketFactory() {}

    /**
     * Creates an empty RosterIq.
     *
     * @return a new RosterIq
     */
    public static RosterIq newPacket() {
        return new RosterIq();
    }

    /**
     * Creates a type 2 RosterIq holding one item with the given group.
     *
     * @param ident    the item title
     * @param nickname the item description
     * @param group    the group stored in the item
     * @return a new RosterIq with one item
     */
    public static RosterIq newRosterPacket(String ident, String nickname,
                                            String group) {
        Vector groups = new Vector();
        groups.addElement(group);
        RosterIq packet = new RosterIq();
        packet.setType(2);
        ListRecord item = packet.createItem();
        item.description = nickname;
        item.title = ident;
        item.items = groups;
        packet.addItem(item);
        return packet;
    }

    /**
     * Creates a type 4 RosterIq with the given name and destination.
     *
     * @param ident    the packet name
     * @param nickname the destination JID
     * @return a new RosterIq
     */
    public static RosterIq newSubscribePacket(String ident, String nickname) {
        RosterIq packet = new RosterIq();
        packet.setType(4);
        packet.setTo(nickname);
        packet.name = ident;
        return packet;
    }

    /**
     * Creates a type 2 RosterIq holding one item with the given title and index 4.
     *
     * @param name the item title
     * @return a new RosterIq with one item
     */
    public static RosterIq newNamedPacket(String name) {
        RosterIq packet = new RosterIq();
        packet.setType(2);
        ListRecord item = packet.createItem();
        item.title = name;
        item.index = 4;
        packet.addItem(item);
        return packet;
    }

    /**
     * Creates a Presence of type 4 addressed to the given JID.
     *
     * @param jid the destination JID
     * @return a new Presence
     */
    public static Presence newQueryItem(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        presence.presenceType = 4;
        return presence;
    }

    /**
     * Creates a Presence of type 3 with empty status text.
     *
     * @param jid the destination JID
     * @return a new Presence
     */
    public static Presence newLabelItem(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        presence.presenceType = 3;
        presence.statusText = "";
        return presence;
    }

    /**
     * Creates a Presence of type 7 with empty status text.
     *
     * @param jid the destination JID
     * @return a new Presence
     */
    public static Presence newFilterItem(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        presence.presenceType = 7;
        presence.statusText = "";
        return presence;
    }
}
