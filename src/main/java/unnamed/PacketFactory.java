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
    public static RosterIq newRosterGet() {
        return new RosterIq();
    }

    /**
     * Creates a type 2 RosterIq holding one item with the given group.
     *
     * @param jid      the item's JID
     * @param nickname the item's name
     * @param group    the group stored in the item
     * @return a new RosterIq with one item
     */
    public static RosterIq newRosterSet(String jid, String nickname,
                                            String group) {
        Vector groups = new Vector();
        // The group becomes the item's sole group; a null group is still stored as an element.
        groups.addElement(group);
        RosterIq packet = new RosterIq();
        // Type 2, with the item and its group attached below.
        packet.setType(2);
        ListRecord item = packet.createItem();
        item.nickname = nickname;
        item.jid = jid;
        item.items = groups;
        packet.addItem(item);
        return packet;
    }

    /**
     * Creates a type 4 RosterIq with the given name and destination.
     *
     * @param id the packet id
     * @param to the destination JID
     * @return a new RosterIq
     */
    public static RosterIq newRosterResult(String id, String to) {
        RosterIq packet = new RosterIq();
        packet.setType(4);
        packet.setTo(to);
        // The packet id is carried in name.
        packet.name = id;
        return packet;
    }

    /**
     * Creates a type 2 RosterIq holding one item with the given JID and index 4.
     *
     * @param jid the item's JID
     * @return a new RosterIq with one item
     */
    public static RosterIq newRosterRemove(String jid) {
        RosterIq packet = new RosterIq();
        packet.setType(2);
        ListRecord item = packet.createItem();
        item.jid = jid;
        // No nickname or groups are set; the item carries only its JID and index 4.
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
    public static Presence newSubscribed(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        // statusText is not set here, unlike newSubscribe and newUnsubscribed, so it keeps
        // Presence's default.
        presence.presenceType = 4;
        return presence;
    }

    /**
     * Creates a Presence of type 3 with empty status text.
     *
     * @param jid the destination JID
     * @return a new Presence
     */
    public static Presence newSubscribe(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        presence.presenceType = 3;
        // Empty rather than null status text.
        presence.statusText = "";
        return presence;
    }

    /**
     * Creates a Presence of type 7 with empty status text.
     *
     * @param jid the destination JID
     * @return a new Presence
     */
    public static Presence newUnsubscribed(String jid) {
        Presence presence = new Presence();
        presence.to = jid;
        presence.presenceType = 7;
        presence.statusText = "";
        return presence;
    }
}
