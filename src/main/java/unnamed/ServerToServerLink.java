package unnamed;

/**
 * What the server MIDlet's event handler asks of the XMPP client for the user interface.
 */
public interface ServerToServerLink {

    void disconnect() throws StatusException;

    void connect(AccountSettings account, String jid, String password, boolean notify) throws StatusException;

    void closeSession() throws StatusException;

    boolean addContact(String jid, boolean approved) throws StatusException;

    void openContactById(long uid) throws StatusException;

    void setPresenceMessage(long uid, String text) throws StatusException;

    void destroy(boolean exitApp);

    void loadHistory(String jid);

    void markRead(String jid);

    void deleteContact(String jid, boolean approve) throws StatusException;

    String[] getPendingList() throws StatusException;

    Profile[] lookupGroups(SearchField[] entries) throws StatusException;

    Profile getContactInfo(String jid, boolean fallback) throws StatusException;

    SearchField[] getGroups() throws StatusException;

    void updateContact(Profile profile, String jid, boolean publish) throws StatusException;

    void requestLocation(long uid) throws StatusException;

    void shutdown() throws StatusException;
}
