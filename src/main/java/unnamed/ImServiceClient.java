/*
 * Asks the server MIDlet for work over a local message connection. Each request is an "event" list
 * with a name, a transaction id and its arguments: call sends it through request and checks the
 * reply's status, and post sends it without waiting. Incoming notifications arrive in onMessage,
 * which reads the event name and calls the matching ResponseListener method. create connects
 * before handing the client out.
 */
package unnamed;

import java.io.IOException;

/**
 * The user interface's client of the server MIDlet (YukonServer, "nokia.yukonserver"): one call per
 * event that ChatEventHandler answers, and the server's notifications handed on to the listener.
 */
public final class ImServiceClient extends LocalMessageClient {
    /**
     * Notification names passed to the superclass; onMessage picks the handler by these names.
     */
    private static final String[] NOTIFICATIONS = {"NotifyContactsModified", "NotifyNewMessage",
        "NotifyHistoryLock", "NotifyConnectionStateModified", "NotifyAuthorizeRequest", "NotifyContactAdded",
        "NotifyAccountPresenceChanged", "NetworkStatusChanged"};

    private final ResponseListener listener;

    /**
     * Connects before returning, so callers only get a connected client.
     */
    public static ImServiceClient create(ResponseListener listener) {
        ImServiceClient client = new ImServiceClient(listener);
        client.connect();
        return client;
    }

    private ImServiceClient(ResponseListener listener) {
        super("localmsg://nokia.yukonserver", "1.0", NOTIFICATIONS);
        this.listener = listener;
    }

    /**
     * Opens the event list without closing it: callers add their arguments, and call or post ends
     * the list before sending.
     */
    private StructWriter event(String name, long transId) {
        StructWriter w = new StructWriter();
        w.beginList("event");
        w.writeTypedString("name", name);
        w.writeULong("trans_id", transId);
        return w;
    }

    /** Sends the event and returns its reply, read up to the status, which must be 0. */
    private BinaryReader call(StructWriter w, long transId, boolean hasStatus) throws StatusException {
        w.endList();
        BinaryReader r;
        try {
            r = request(w.toByteArray(), transId);
        } catch (IOException e) {
            throw new StatusException(1);
        } catch (ValidationException e) {
            throw new StatusException(1);
        }
        int status = hasStatus ? r.readElementNamed("status").readInt() : 0;
        if (status != 0) {
            throw new StatusException(status);
        }
        return r;
    }

    /**
     * Shortcut for events with no arguments and a status in the reply.
     */
    private BinaryReader call(String name) throws StatusException {
        long id = nextTransactionId();
        return call(event(name, id), id, true);
    }

    /**
     * Sends without waiting for or checking a reply.
     */
    private void post(StructWriter w) {
        w.endList();
        send(w.toByteArray());
    }

    public final void notifyUiClosed() {
        try {
            // A failed notice at UI close is ignored.
            call("UIClosed");
        } catch (StatusException e) {
        }
    }

    public final void close() {
        disconnect();
    }

    public final void deleteAccount() throws StatusException {
        call("DeleteAccout");
    }

    public final AccountSettings getCurrentAccount() throws StatusException {
        return AccountSettings.fromRecord(call("GetCurrentAccount"));
    }

    public final void updateAccount(AccountSettings account, boolean updateToRemote) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("UpdateAccount", id);
        account.saveTo(w);
        w.writeBool("updateToRemote", updateToRemote);
        call(w, id, true);
    }

    public final void login(String userName, String password) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("Connect", id);
        // The flags tell the server which strings follow; a null name or password is left out, not
        // sent as empty.
        w.writeBool("hasUserName", userName != null);
        w.writeBool("hasPassword", password != null);
        if (userName != null) {
            w.writeUtf16String("userName", userName);
        }
        if (password != null) {
            w.writeUtf16String("password", password);
        }
        call(w, id, true);
    }

    public final void logout() throws StatusException {
        call("Disconnect");
    }

    public final boolean addContact(String name) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("AddContact", id);
        w.writeUtf16String("name", name);
        // Returns the reply's "added" boolean.
        return call(w, id, true).readElementNamed("added").readBool();
    }

    public final void deleteContact(long uid) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("DeleteContact", id);
        w.writeULong("uid", uid);
        call(w, id, true);
    }

    public final void sendMessage(long uid, String message) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("SendMessage", id);
        w.writeULong("uid", uid);
        w.writeUtf16String("message", message);
        call(w, id, true);
    }

    public final void exit() {
        post(event("Exit", nextTransactionId()));
    }

    /**
     * Lock and unlock are posted, so no status is checked and no failure reaches the caller.
     */
    public final void lockChatHistory(SyncRequest request) {
        StructWriter w = event("LockChatHistory", nextTransactionId());
        w.writeUtf16String("chatId", request.getKey());
        post(w);
    }

    public final void unlockChatHistory(SyncRequest request) {
        StructWriter w = event("UnlockChatHistory", nextTransactionId());
        w.writeUtf16String("chatId", request.getKey());
        post(w);
    }

    public final void authorizeContact(String contactId, boolean authorize) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("AuthorizeContact", id);
        w.writeUtf16String("contact_id", contactId);
        w.writeBool("authorize", authorize);
        call(w, id, true);
    }

    public final String[] getPendingAuth() throws StatusException {
        BinaryReader r = call("GetPendingAuth");
        // The reply gives a count, then a contacts element of type 15, then that many contactId
        // elements; the array is sized from the count.
        String[] contacts = new String[r.readElementNamed("count").readInt()];
        r.readElementOfType("contacts", 15);
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = r.readElementNamed("contactId").readString();
        }
        return contacts;
    }

    public final Profile[] search(SearchField[] fields) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("SearchContacts", id);
        // The count is written before the fields struct; the reply has the same count-then-list
        // layout as getPendingAuth, with Profile records.
        w.writeUInt("count", fields.length);
        w.beginNamedStruct("fields");
        for (int i = 0; i < fields.length; i++) {
            fields[i].writeTo(w);
        }
        w.endNamedStruct();
        BinaryReader r = call(w, id, true);
        Profile[] profiles = new Profile[r.readElementNamed("count").readInt()];
        r.readElementOfType("contacts", 15);
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = Profile.fromRecord(r);
        }
        return profiles;
    }

    public final Profile fetchProfile(String contactId) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("GetContactDetails", id);
        w.writeUtf16String("contact_id", contactId);
        return Profile.fromRecord(call(w, id, true));
    }

    public final SearchField[] getSearchFields() throws StatusException {
        BinaryReader r = call("GetSearchFields");
        SearchField[] fields = new SearchField[r.readElementNamed("count").readInt()];
        r.readElementOfType("fields", 15);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = SearchField.parse(r);
        }
        return fields;
    }

    public final void setBroadcastInterval(int interval) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("SetBroadcastInt", id);
        w.writeUInt("interval", interval);
        call(w, id, true);
    }

    public final void updateAccountDetails(Profile profile, String avatarPath, boolean clearAvatar) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("UpdateAccountDetails", id);
        profile.toRecord(w);
        w.writeUtf16String("avatar_path", avatarPath);
        w.writeBool("clear_avatar", clearAvatar);
        call(w, id, true);
    }

    public final byte getConnStatus() throws StatusException {
        long id = nextTransactionId();
        // This reply has no status element, and the short conn_status is narrowed to a byte.
        return (byte) call(event("GetImConnStatus", id), id, false).readElementNamed("conn_status").getShort();
    }

    public final void sendLocation(long uid) throws StatusException {
        long id = nextTransactionId();
        StructWriter w = event("SendLocation", id);
        w.writeULong("uid", uid);
        call(w, id, true);
    }

    public final boolean hasSearchFields() throws StatusException {
        return call("HasSearchFields").readElementNamed("has_fields").readBool();
    }

    public final void cancelConnect() throws StatusException {
        call("CancelConnect");
    }

    public final void notifyLocationsChanged() {
        post(event("LocationsChanged", nextTransactionId()));
    }

    protected final void onMessage(byte[] data) {
        BinaryReader r = new BinaryReader(data);
        // Expects an event element of type 14 whose name picks the handler; a name not matched
        // below is dropped without a call.
        r.readElementOfType("event", 14);
        String name = r.readElementNamed("name").getUri();
        if ("NotifyContactsModified".equals(name)) {
            long operation = r.readElementNamed("operation").getUnsignedInt();
            listener.onContactsModified(operation, r.readElementNamed("uid").getUnsignedInt());
        } else if ("NotifyNewMessage".equals(name)) {
            long uid = r.readElementNamed("uid").getUnsignedInt();
            // A new message is handed to its own thread, so onMessage returns without waiting for
            // it.
            new MessageNotifier(this, listener, uid, r.readElementNamed("presence").readBool()).start();
        } else if ("NotifyHistoryLock".equals(name)) {
            listener.onHistoryLock(r.readElementNamed("chatId").readString());
        } else if ("NotifyConnectionStateModified".equals(name)) {
            listener.onConnectionState((byte) r.readElementNamed("status").getShort());
        } else if ("NotifyAuthorizeRequest".equals(name)) {
            listener.onAuthorizeRequest(r.readElementNamed("contact_id").readString());
        } else if ("NotifyContactAdded".equals(name)) {
            listener.onContactAdded(r.readElementNamed("contact_id").readString());
        } else if ("NotifyAccountPresenceChanged".equals(name)) {
            String presence = r.readElementNamed("presenceText").readString();
            // The presence text must be read before the location, the order in which the elements
            // come.
            listener.onAccountPresenceChanged(presence, r.readElementNamed("location").readString());
        }
    }
}
