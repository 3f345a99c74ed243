/*
 * Builds a VersionIq describing this client, with its addresses and a fixed type, and fills in the
 * name and version from the build info when app state exists.
 */
package unnamed;

public final class DeviceInfoFactory {

	private DeviceInfoFactory() {
	}


	public static VersionIq createClientInfo(String toJid, String jid) {
		VersionIq version = new VersionIq();
		version.setType(4);

		version.to = toJid;
		version.setFrom(jid);

		PersistentState info = AppState.state;
		// With no persistent state, the client name, version and OS fields keep their defaults.
		if (info != null) {
			String[] parts = ResourceUtil.getBuildInfo(info);

			version.clientName = parts[0];
			version.clientVersion = parts[1];
			version.osName = "Series 40";

		}
		return version;
	}
}
