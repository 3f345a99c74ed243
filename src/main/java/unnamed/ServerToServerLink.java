/*
 * Declares the calls the user interface makes on the client: connecting and cancelling, closing
 * the session, managing contacts and authorization requests, sending messages and locations,
 * search, profiles and history. Every call reports failure by throwing StatusException except
 * destroy, loadHistory and markRead, which declare none.
 */
package unnamed;

/**
 * What the server MIDlet's event handler asks of the XMPP client for the user interface.
 */
public interface ServerToServerLink {

    void deleteAccount() throws StatusException;

    void connect(AccountSettings account, String jid, String password, boolean notify) throws StatusException;

    void closeSession() throws StatusException;

    /**
     * Reports its outcome as a boolean as well as through StatusException.
     */
    boolean addContact(String jid, boolean approved) throws StatusException;

    void deleteContact(long uid) throws StatusException;

    void sendMessage(long uid, String text) throws StatusException;

    void destroy(boolean exitApp);

    void loadHistory(String jid);

    void markRead(String jid);

    void authorizeContact(String jid, boolean approve) throws StatusException;

    String[] getPendingList() throws StatusException;

    Profile[] search(SearchField[] entries) throws StatusException;

    Profile getContactInfo(String jid, boolean fallback) throws StatusException;

    SearchField[] getSearchFields() throws StatusException;

    void updateAccountDetails(Profile profile, String avatarPath, boolean clearAvatar) throws StatusException;

    void sendLocation(long uid) throws StatusException;

    void cancelConnect() throws StatusException;
}
