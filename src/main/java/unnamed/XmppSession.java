/*
 * Declares what a client can do with an XMPP session. It can sign in and out, send stanzas,
 * messages, presence and locations, add and remove contacts, answer authorization, fetch and
 * publish profiles, and search through the fields the session offers. Ten of its sixteen methods
 * may throw StatusException, and setListener registers a ViewListener.
 */
package unnamed;

public interface XmppSession
{
    void sendStanza(Stanza stanza) throws StatusException;

    void login(String userName, String password, String resource);

    void disconnect();

    boolean isConnected();

    void sendMessage(String jid, String resource, String thread, String text) throws StatusException;

    void setListener(ViewListener listener);

    Contact2 addContact(String jid) throws StatusException;

    void removeContact(String jid) throws StatusException;

    void sendPresence(AccountSettings account) throws StatusException;

    void authorize(String jid, boolean allow);

    void fetchProfile(String jid, StreamChannel channel) throws StatusException;

    void publishProfile(Profile profile, String avatarPath, boolean clearAvatar) throws StatusException;

    SearchField[] getSearchFields() throws StatusException;

    boolean hasSearch();

    void search(SearchField[] fields, Callback listener) throws StatusException;

    void sendLocation(String jid, GeoLocation location, String text) throws StatusException;
}
