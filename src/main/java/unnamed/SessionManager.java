/*
 * Wraps one protocol session. login builds a connection and a session handler step by step,
 * request methods delegate to that handler and map its StreamException to StatusException(1), and
 * handler callbacks become calls on the view listener. The loggingIn and loggedIn flags, guarded
 * by synchronized blocks where they are set together, coordinate login with closeSession, which
 * clears both and releases the transport. Most callbacks use the listener without a null check, so
 * setListener is expected before events arrive. useStoredToken links fetchProfile to sendPresence.
 */
package unnamed;

import java.io.InputStream;
import java.security.MessageDigest;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Manages the client's protocol session: login, logout, the requests sent over the
 * session and the events passed on to the view listener.
 */
public final class SessionManager implements XmppSession, ContactCallback {
    private String host = null;
    private final int port;
    private String domain = null;
    private boolean loggingIn;
    private boolean loggedIn;
    private XmppSessionHandler client = null;
    private ViewListener listener = null;
    /**
     * Passed on to the parameters of every connection that login builds.
     */
    private Encrypted locationSupport = null;
    private boolean secure = false;
    private XmppConnection transport = null;
    /**
     * Set when the own profile is fetched and cleared at each login; while set, sendPresence
     * attaches the account's avatar hash.
     */
    private boolean useStoredToken = false;

    public SessionManager(String server, int port, String domain, boolean secure, Encrypted locationSupport) {
        super();
        this.host = server;
        this.port = port;
        this.domain = domain;
        this.secure = secure;
        this.locationSupport = locationSupport;
        this.loggedIn = false;
        this.loggingIn = false;
    }

    /**
     * Retrieves details for a given identifier (JID).
     * @throws StatusException If the request fails or the session is not logged in.
     */
    public final Contact2 addContact(String jid) throws StatusException {
        // Fails with StatusException(1) when not logged in or when jid is null.
        if (this.loggedIn && jid != null) {
            try {
                this.client.addContact(jid, null, null);
                long id = IdGenerator.instance.nextId();
                // The returned contact is built locally with a fresh id rather than read back from
                // the server.
                return new Contact2(id, jid, null, null, 1, "", null, null, true);
            } catch (StreamException e) {
                throw new StatusException(1);
            }
        } else {
            throw new StatusException(1);
        }
    }

    /**
     * @throws StatusException If the request fails.
     */
    public final void removeContact(String targetId) throws StatusException {
        try {
            this.client.removeContact(targetId);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    /**
     * Sends a stanza over the session.
     * @throws StatusException If the request fails.
     */
    public final void sendStanza(Stanza payload) throws StatusException {
        try {
            this.client.requestRoster(payload);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    public final void sendMessage(String to, String resource, String thread, String body) throws StatusException {
        try {
            this.client.sendMessage(to, resource, thread, body);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    /**
     * Sends the account's status, adding the stored token when one was requested.
     * @throws StatusException If the request fails.
     */
    public final void sendPresence(AccountSettings activeAccount) throws StatusException {
        try {
            // After fetchProfile on the own id, the hash stored on activeAccount is sent with the
            // status; otherwise null is passed.
            String tokenPayload = this.useStoredToken ? activeAccount.getAvatarHash() : null;
            this.client.setPresence(activeAccount.getStatusType(), activeAccount.getFormattedPresence(), tokenPayload);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    /**
     * Opens a new session, closing any existing one first. Does nothing while a login is in progress.
     */
    public final void login(String userName, String password, String resource) {
        try {
            int errorCode = 0;
            this.useStoredToken = false;
            try {
                // The check and the flag update share one lock, so two concurrent logins cannot
                // both get past it; an existing session is closed first.
                synchronized(this) {
                    if (this.loggingIn) {
                        return;
                    }

                    if (this.loggedIn) {
                        this.closeSession(true);
                    }

                    this.loggingIn = true;
                }

                // A missing password fails with code 6 without opening a connection.
                if (password == null) {
                    errorCode = 6;
                } else {
                    if (resource == null) {
                        // When no resource is given, a generated client name is used.
                        resource = MiscUtil.generateClientName();
                    }

                    ConnectionParams params = new ConnectionParams(userName, password, resource, this.host, this.domain, this.port, this.locationSupport);
                    if (this.secure) {
                        // Secure connections are configured on params before the transport is
                        // built from them.
                        params.enableSsl(2);
                    }

                    try {
                        synchronized(this) {
                            // Each later step re-checks loggingIn because closeSession on another
                            // thread clears it; once it is cleared, the remaining steps are
                            // skipped and loggedIn stays false.
                            if (this.loggingIn) {
                                this.transport = new XmppConnection(params);
                            }
                        }

                        if (this.loggingIn) {
                            this.transport.connect();
                        }

                        if (this.loggingIn) {
                            this.client = new XmppSessionHandler(this.transport);
                        }

                        if (this.loggingIn) {
                            this.client.initSearchIndex();
                        }

                        if (this.loggingIn) {
                            this.client.addListener(this);
                            // loggedIn is set only after the handler has this object as a
                            // listener.
                            this.loggedIn = true;
                        }
                    } catch (StreamException e) {
                        String message = e.getMessage();
                        this.loggedIn = false;
                        errorCode = 6;
                        // Only this exact message maps to code 4; every other stream or general
                        // failure gives 6.
                        if ("Login failed.".equals(message)) {
                            errorCode = 4;
                        }
                    } catch (Exception e) {
                        errorCode = 6;
                    }
                }
            } finally {
                // Cleared on every exit from the block above, whether normal, early or by
                // exception.
                this.loggingIn = false;
            }

            // Any failed or unfinished attempt releases the transport and notifies the listener.
            // An attempt cut short by a concurrent close ends here without an exception, because
            // errorCode stays 0.
            if (!this.loggedIn) {
                this.closeSession(true);
            }

            if (errorCode != 0) {
                this.loggedIn = false;
                throw new StatusException(errorCode);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void disconnect() {
        this.closeSession(false);
    }

    /**
     * Terminates the session and releases the transport.
     */
    private void closeSession(boolean forceClean) {
        // forceClean runs the cleanup even when nothing appears open; disconnect passes false, so
        // a second call does nothing once the flags and transport are clear.
        if (forceClean || this.loggedIn || this.loggingIn || this.transport != null) {
            try {
                synchronized(this) {
                    // The flags are cleared first so that a login running on another thread stops
                    // at its next check.
                    this.loggingIn = false;
                    this.loggedIn = false;
                }

                if (this.client != null) {
                    this.client.disconnect();
                }
            } catch (Exception e) {
                // The transport is released below in any case
            } finally {
                // Runs even if the handler's disconnect throws; transport errors are ignored and
                // the field is nulled, so the next login builds a new transport.
                synchronized(this) {
                    if (this.transport != null) {
                        try {
                            this.transport.disconnect();
                        } catch (Exception e) {
                            ;
                        }

                        this.transport = null;
                    }
                }

                if (this.listener != null) {
                    // Reported with true from here, whether the close was forced or requested.
                    this.listener.onDisconnected(true);
                }
            }

        }
    }

    public final boolean isConnected() {
        return this.loggedIn;
    }

    public final void setListener(ViewListener stateListener) {
        this.listener = stateListener;
    }

    public final void authorize(String jid, boolean enabled) {
        try {
            // Refusing also removes the contact; stream errors in either branch are swallowed, so
            // callers get no failure signal.
            if (enabled) {
                this.client.authorizeContact(jid);
            } else {
                this.client.refuseContact(jid);
                this.client.removeContact(jid);
            }
        } catch (StreamException e) {
            ;
        }

    }

    public final void onAlert(ProfileInfo message) {
        Jid jid = new Jid();
        jid.parse(message.getFrom());
        String body = message.getBody();
        // Events arriving after logout are dropped; only messages with a body reach the listener,
        // addressed by getJid(false) plus the resource.
        if (!this.loggedIn) {
            return;
        }

        if (body != null) {
            this.listener.onMessage(jid.getJid(false), jid.getResource(), message.getThread(), message.getBody());
        }

    }

    public final void onStatus(LocationEvent event) {
        Jid jid = new Jid();
        jid.parse(event.getFrom());
        GeoLocation location = event.getLocation();
        if (!this.loggedIn) {
            return;
        }
        try {
            // If the location cannot be wrapped, BlockedContact throws IllegalArgumentException
            // and the event is dropped without notice.
            BlockedContact contactLocation = new BlockedContact(location);
            this.listener.onLocation(jid.getJid(false), contactLocation);
        } catch (IllegalArgumentException e) {
            return;
        }

    }

    public final void onContactChanged(Settings event) {
        if (this.listener == null) {
            return;
        }

        Jid contactJid = new Jid();
        contactJid.parse(event.getName());
        String jid = contactJid.getJid(false);
        if (!this.loggedIn) {
            return;
        }

        // Kind 1 is a subscription request, kinds 2 to 4 become presence updates, 5 and 6 become
        // unsubscribe and subscribe notices, and other kinds are ignored.
        if (event.getKind() == 1) {
            this.listener.onSubscriptionRequest(jid, true);
        } else if (event.getKind() == 2) {
            int status;
            // Show values map to listener statuses: 1 or 4 give 6, 2 gives 9, 3 gives 5 and
            // anything else gives 8. For example, show 4 is reported as status 6 with the event's
            // description.
            switch (event.getShow()) {
                case 1:
                case 4:
                    status = 6;
                    break;
                case 2:
                    status = 9;
                    break;
                case 3:
                    status = 5;
                    break;
                default:
                    status = 8;
                    break;
            }

            this.listener.onPresence(jid, status, event.getDescription(), event.getLabel(), event.isEnabled());
        } else if (event.getKind() == 3) {
            // Kinds 3 and 4 report the fixed statuses 3 and 1 without a description.
            this.listener.onPresence(jid, 3, null, event.getLabel(), event.isEnabled());
        } else if (event.getKind() == 4) {
            this.listener.onPresence(jid, 1, null, event.getLabel(), event.isEnabled());
        } else if (event.getKind() == 5) {
            this.listener.onUnsubscribed(jid);
        } else if (event.getKind() == 6) {
            this.listener.onSubscribed(jid);
        }

    }

    public final void fetchProfile(String target, StreamChannel channel) throws StatusException {
        AccountStore accounts = AccountStore.getInstance();
        AccountSettings curAccount = accounts.getAccount();
        String ownId = curAccount.getGlobalId();
        try {
            // Fetching the own profile clears and persists the stored avatar hash, sets
            // useStoredToken and requests the vCard with a null target; any other id is requested
            // directly.
            if (target.equals(ownId)) {
                curAccount.setAvatarHash(null);
                accounts.setAccount(curAccount);
                AccountStore.getInstance().persist();
                this.useStoredToken = true;
                this.client.requestVCard(null, channel);
            } else {
                this.client.requestVCard(target, channel);
            }
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    public final void publishProfile(Profile contact, String avatarPath, boolean clearAvatar) throws StatusException {
        if (contact == null) {
            return;
        }

        try {
            String photoHash = "";
            VCard vcard = new VCard();
            AccountSettings account = AccountStore.getInstance().getAccount();
            String firstName = contact.firstName;
            String lastName = contact.lastName;
            vcard.setGivenName(firstName);
            vcard.setFamilyName(lastName);
            vcard.setNickname(contact.nickname);
            vcard.setAddress(contact.city, contact.country);
            vcard.setCellPhone(contact.mobile);
            vcard.setEmail(contact.email);
            vcard.setUrl(contact.webPage);
            vcard.setSearchable(contact.visible);
            String photoType = null;
            String photoPath = null;
            // A new non-blank avatarPath is hashed first. Failing that, an existing stored avatar
            // with a known MIME type is reused with its saved hash. Otherwise, or when clearAvatar
            // is set, no photo is sent and the hash stays the empty string.
            if (!clearAvatar && MiscUtil.isNotBlank(avatarPath)) {
                photoHash = hashFile(avatarPath);
                // An unreadable file yields a null hash, so no photo is sent and null, not the
                // empty string, is stored below.
                if (photoHash != null) {
                    photoPath = avatarPath;
                    photoType = FileEntry.mimeForExtension(FileEntry.extensionOf(avatarPath));
                }
            } else if (!clearAvatar && MiscUtil.fileExists(Contact2.avatarPath(account.getGlobalId())) && contact.avatarMime != null) {
                photoPath = Contact2.avatarPath(account.getGlobalId());
                photoType = contact.avatarMime;
                photoHash = contact.avatarHash;
            }

            if (photoType != null && photoPath != null) {
                vcard.setPhotoType(photoType);
                vcard.setPhoto(photoPath);
            }

            // Local state changes only after the server store succeeds: the hash goes to the
            // profile and the account, presence is resent, and then the profile and the accounts
            // are saved.
            this.client.storeDetails(vcard);
            contact.avatarHash = photoHash;
            contact.avatarMime = photoType;
            account.setAvatarHash(photoHash);
            this.sendPresence(account);
            Contact2.saveProfile(account.getGlobalId(), contact);
            AccountStore.getInstance().persist();
        } catch (Exception e) {
            // Any failure, including one from sendPresence or from saving, surfaces as
            // StatusException(1).
            throw new StatusException(1);
        }
    }

    /**
     * Returns the SHA-1 hash of the file as hex, or null if it cannot be read.
     */
    private static final String hashFile(String url) {
        FileConnection connection = null;
        MessageDigest digest = null;
        InputStream stream = null;
        String hash = null;

        try {
            // Mode 1 is Connector.READ.
            connection = (FileConnection)Connector.open(url, 1);
            if (connection != null && connection.exists()) {
                digest = MessageDigest.getInstance("SHA-1");
                stream = connection.openInputStream();
                // The file is read in 1 KB chunks rather than loaded whole; SHA-1 always yields 20
                // bytes, which matches the final buffer size.
                byte[] buffer = new byte[1024];
                int read;
                while((read = stream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }

                buffer = new byte[20];
                digest.digest(buffer, 0, buffer.length);
                hash = MiscUtil.toHex(buffer);
            }
        } catch (Exception e) {
            // A missing file also gives null, since hash is set only after the digest completes.
            hash = null;
        } finally {
            IoUtils.closeInput(stream);
            IoUtils.closeConnection(connection);

        }

        return hash;
    }

    /**
     * This and the other request wrappers pass the call to the session handler and turn its
     * StreamException into StatusException(1).
     */
    public final void search(SearchField[] items, Callback callback) throws StatusException {
        try {
            this.client.search(items, callback);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    public final void onStateChanged(boolean notifyListener, boolean expected) {
        // Acts once per session: the flag is cleared, and the listener receives the inverse of
        // expected, so an expected drop is reported as false.
        if (this.loggedIn) {
            this.loggedIn = false;
            if (notifyListener) {
                this.listener.onDisconnected(expected ? false : true);
            }
        }

    }

    public final SearchField[] getSearchFields() throws StatusException {
        try {
            return this.client.getSearchFields();
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    public final boolean hasSearch() {
        return this.client.hasSearchFields();
    }

    public final void sendLocation(String jid, GeoLocation location, String text) throws StatusException {
        try {
            this.client.sendLocation(jid, location, text);
        } catch (StreamException e) {
            throw new StatusException(1);
        }
    }

    /**
     * Both text callbacks forward the text unchanged, this one to the listener's roster removal
     * method and onError to its addition method.
     */
    public final void onMessage(String text) {
        this.listener.onRosterItemRemoved(text);
    }

    public final void onError(String text) {
        this.listener.onRosterItemAdded(text);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
