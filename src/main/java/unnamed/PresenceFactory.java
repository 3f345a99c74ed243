package unnamed;

public final class PresenceFactory {

    private PresenceFactory() {
    }

    public static Presence create(LocationSupport capabilities) {
	Presence presence = new Presence();

	CapsElement caps = CapsInfo.createPresence(capabilities);
	presence.extension = caps;

	return presence;
    }

    public static Presence createWithCode(int showSubcode, String shortAvailability, LocationSupport capabilities, String avatarHash) {
	Presence presence = PresenceFactory.create(capabilities);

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
