package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * One account on the test Prosody (bin/services.sh: alice/alice, bob/bob on localhost), signed in
 * through SessionManager the way XmppClient drives it; what the session reports to its
 * ViewListener is kept as text lines ("entry bob@localhost 8", "alert alice@localhost ... hello").
 */
final class XmppTestClient implements ViewListener, Encrypted {
    static final String DOMAIN = "localhost";

    final String jid;
    final XmppSession session;
    private final List<String> events = new ArrayList<String>();

    XmppTestClient(String user) {
        this(user, 5222);
    }

    XmppTestClient(String user, int port) {
        jid = user + "@" + DOMAIN;
        session = new SessionManager("127.0.0.1", port, DOMAIN, false, this);
        session.setListener(this);
    }

    static XmppTestClient signIn(String user) {
        XmppTestClient client = new XmppTestClient(user);
        client.session.login(user, user, "phone");
        return client;
    }

    /** Sends this account's presence (status 8: available, 4: invisible) as XmppClient does. */
    void sendPresence(int status) throws StatusException {
        // A Contact2 with id 1, this account's address, the given status and the text "here" is
        // wrapped in AccountSettings for sendPresence.
        AccountSettings account = new AccountSettings(new Contact2(1L, jid, null, null, status, "here", null, null, false));
        session.sendPresence(account);
    }

    /** Makes this account the stored one, as AccountStore holds it after sign-in. */
    void storeAsAccount() throws Exception {
        // An AccountStore is built by reflection through its declared no-argument constructor and
        // given this account with status 8; it then replaces the static instance field.
        Constructor<AccountStore> make = AccountStore.class.getDeclaredConstructor();
        make.setAccessible(true);
        AccountStore manager = make.newInstance();
        Field account = AccountStore.class.getDeclaredField("account");
        account.setAccessible(true);
        account.set(manager, new AccountSettings(new Contact2(1L, jid, null, null, 8, null, null, null, false)));
        Field instance = AccountStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    /** Both accounts subscribed to each other's presence. */
    static void befriend(XmppTestClient a, XmppTestClient b) throws Exception {
        // a first asks to add b, then b authorizes a and a authorizes b, so each ends up
        // subscribed to the other.
        a.session.addContact(b.jid);
        b.session.authorize(a.jid, true);
        a.session.authorize(b.jid, true);
    }

    String await(String prefix) throws InterruptedException {
        // Lines that arrived before the call count too, because each pass rescans the whole list;
        // wait(200) releases the lock so add can append and notify.
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            while (System.currentTimeMillis() < end) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
                events.wait(200);
            }
        }
        // On timeout the error lists every line received, showing what came instead.
        throw new AssertionError(jid + " did not get \"" + prefix + "\" in " + events);
    }

    void close() {
        session.disconnect();
    }

    private void add(String event) {
        synchronized (events) {
            events.add(event);
            // notifyAll wakes any await blocked on the list so it rescans at once.
            events.notifyAll();
        }
    }

    public boolean isLocationSupported() {
        return false;
    }

    public void onDisconnected(boolean busy) {
        add("busy " + busy);
    }

    public void onPresence(String jid, int status, String text, String hash, boolean update) {
        add("entry " + jid + " " + status + " " + text);
    }

    public void onMessage(String jid, String resource, String thread, String body) {
        add("alert " + jid + " " + body);
    }

    public void onSubscriptionRequest(String jid, boolean checked) {
        // The line labels stand as written, and await prefixes must use them: a subscription
        // confirmation, for example, is looked for as "text " followed by the address.
        add("checked " + jid);
    }

    public void onSubscribed(String jid) {
        add("text " + jid);
    }

    public void onUnsubscribed(String jid) {
        add("error " + jid);
    }

    public void onRosterItemRemoved(String text) {
        add("info " + text);
    }

    public void onRosterItemAdded(String text) {
        add("warning " + text);
    }

    public void onLocation(String jid, BlockedContact location) {
        add("location " + jid + " " + location.latitude + " " + location.longitude + " " + location.description);
    }
}
