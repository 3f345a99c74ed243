/*
 * Builds outgoing presences that carry the caps element made from the capabilities, with a show
 * level and status or a type, and an avatar hash.
 */
package unnamed;

public final class PresencePacketFactory {

    private PresencePacketFactory() {
    }

    public static Presence create(Encrypted capabilities) {
	Presence presence = new Presence();

	CapsElement caps = CapsInfo.createPresence(capabilities);
	presence.extension = caps;

	return presence;
    }

    public static Presence createWithCode(int showSubcode, String shortAvailability, Encrypted capabilities, String avatarHash) {
	Presence presence = PresencePacketFactory.create(capabilities);

	// Subcode 5 becomes the presence type, and no show or status text is sent with it.
	if (showSubcode == 5) {
	    presence.presenceType = showSubcode;
	} else {
	    presence.showLevel = showSubcode;
	    presence.statusText = shortAvailability;
	}

	if (avatarHash != null) {
	    VCardUpdateExtension vcu = new VCardUpdateExtension(avatarHash);
	    presence.addChild(vcu);
	}

	return presence;
    }
}
