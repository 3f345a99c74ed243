/*
 * Fills a VersionIq addressed to the asker with the given id, the MIDlet's name and version
 * properties and the platform name; AppState.state must already be set.
 */
package unnamed;

/**
 * Builds the answer to a jabber:iq:version query.
 */
public final class QueryFactory {

    private QueryFactory() {}

    public static VersionIq createQuery(String id, String to) {
        VersionIq iq = new VersionIq();
        iq.type = 4;
        iq.name = id;
        iq.setTo(to);
        iq.clientName = AppState.state.getAppProperty("MIDlet-Name");
        iq.clientVersion = AppState.state.getAppProperty("MIDlet-Version");
        iq.osName = System.getProperty("microedition.platform");
        return iq;
    }
}
