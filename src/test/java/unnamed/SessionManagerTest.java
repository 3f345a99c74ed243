/*
 * Exercises SessionManager's jobs through XmppTestClient against the local XMPP server: sign-in,
 * roster, presence, messages, vCards, user search, privacy lists and geolocation. It also covers
 * DIGEST-MD5 and service-discovery cases against scripted servers. serve() opens a one-connection
 * listener on a free loopback port and plays a Script on its own thread as the server side, with
 * RawXmpp on the accepted socket. open, sasl and mechanism build the stanzas those scripts send.
 * Each test signs in only the accounts it needs, and signOut closes whichever were set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The XMPP jobs through SessionManager against the Prosody of bin/services.sh. */
public class SessionManagerTest {
    /**
     * Set by tests that use the account; signOut closes both after every test, including a failed
     * one.
     */
    private XmppTestClient alice;
    private XmppTestClient bob;

    @BeforeClass
    public static void startEmulator() throws Exception {
        TestDevice.start();
    }

    @After
    public void signOut() {
        // Either may be null when a test used only one account.
        if (alice != null) {
            alice.close();
        }
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void signsInWithSaslPlainAndBindsResource() {
        alice = XmppTestClient.signIn("alice");
        assertTrue(alice.session.isConnected());
    }

    @Test
    public void wrongPasswordIsRefused() {
        alice = new XmppTestClient("alice");
        try {
            // login throws on refusal; it carries status 4, the same status the DIGEST-MD5 test
            // expects from a server that cannot prove the password.
            alice.session.login("alice", "wrong", "test");
            fail("signed in with a wrong password");
        } catch (Exception e) {
            assertEquals(4, ((StatusException) e).status);
        }
        assertFalse(alice.session.isConnected());
    }

    @Test
    public void rosterArrives() throws Exception {
        alice = XmppTestClient.signIn("alice");
        // ResultCollector waits for the roster that follows, and the roster must contain bob's id.
        alice.session.addContact("bob@localhost");
        Vector roster = new ResultCollector().waitForResult(alice.session);
        boolean found = false;
        for (int i = 0; i < roster.size(); ++i) {
            found |= "bob@localhost".equals(((Contact2) roster.elementAt(i)).getGlobalId());
        }
        assertTrue(found);
    }

    @Test
    public void presenceGoesOutAndComesIn() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        // The mutual subscription comes first so that each side receives the other's presence.
        XmppTestClient.befriend(alice, bob);
        alice.sendPresence(8);
        bob.sendPresence(8);
        // await blocks until alice's client has recorded this text.
        alice.await("entry bob@localhost 8 here");
    }

    @Test
    public void messageReachesTheOtherAccount() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        // Bob is available before alice sends the message.
        bob.sendPresence(8);
        alice.session.sendMessage("bob@localhost", null, null, "hello bob");
        bob.await("alert alice@localhost hello bob");
    }

    @Test
    public void vCardIsWrittenAndRead() throws Exception {
        bob = XmppTestClient.signIn("bob");
        bob.storeAsAccount();
        // The asserts below read back the nickname "bobby" and the last name "Builder" from this
        // profile.
        Profile mine = new Profile(bob.jid, "Bob", "Builder", "bobby", "bob@example.org", null, null, null, null, null, null, true);
        bob.session.publishProfile(mine, null, true);
        alice = XmppTestClient.signIn("alice");
        alice.storeAsAccount();
        final Profile[] read = new Profile[1];
        // The answer arrives through write on another thread; notifyAll wakes the test waiting
        // below.
        alice.session.fetchProfile("bob@localhost", new StreamChannel() {
            public void write(Profile update) {
                synchronized (read) {
                    read[0] = update;
                    read.notifyAll();
                }
            }

            public java.io.OutputStream openOutput() {
                return null;
            }

            public void onEvent() {
            }
        });
        // read[0] is checked under the lock before waiting, so an answer that came earlier is not
        // missed; the wait lasts at most 10 s.
        synchronized (read) {
            if (read[0] == null) {
                read.wait(10000);
            }
        }
        assertNotNull(read[0]);
        assertEquals("bobby", read[0].nickname);
        assertEquals("Builder", read[0].lastName);
    }

    @Test
    public void userSearchFindsARegisteredUser() throws Exception {
        bob = XmppTestClient.signIn("bob");
        bob.storeAsAccount();
        bob.session.publishProfile(new Profile(bob.jid, "Bob", "Builder", "bobby", null, null, null, null, null, null, null, true), null, true);
        alice = XmppTestClient.signIn("alice");
        // Only the field named nick gets a value; the other fields keep what the server sent.
        SearchField[] fields = alice.session.getSearchFields();
        for (int i = 0; i < fields.length; ++i) {
            if ("nick".equals(fields[i].variable)) {
                fields[i].values = new Vector();
                fields[i].values.addElement("bobby");
            }
        }
        Profile[] found = new ResultWaiter().waitForResults(fields, alice.session);
        assertEquals(1, found.length);
        assertEquals("bob@localhost", found[0].jid);
    }

    @Test
    public void invisibleStatusBlocksPresenceThroughPrivacyList() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        XmppTestClient.befriend(alice, bob);
        bob.sendPresence(8);
        alice.sendPresence(8);
        bob.await("entry alice@localhost 8");
        // Bob must then see alice at 3 while she stays connected, and the stored list is checked
        // below.
        alice.sendPresence(4);
        bob.await("entry alice@localhost 3");
        assertTrue(alice.session.isConnected());
        // A second connection for alice reads the list named invisible, which must deny outgoing
        // presence.
        try (RawXmpp raw = new RawXmpp("alice", "localhost", "alice")) {
            raw.send("<iq type='get' id='p'><query xmlns='jabber:iq:privacy'><list name='invisible'/></query></iq>");
            String list = raw.readUntil("</iq>");
            assertTrue(list, list.contains("action='deny'") && list.contains("<presence-out/>"));
        }
    }

    /** The own position sent to a contact as XEP-0080 geoloc. */
    @Test
    public void positionSentByOneAccountArrivesAtTheOtherAsGeoloc() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        bob.sendPresence(8);
        // Bob's recorded line lists lat, lon and description in this order, after the sender.
        GeoLocation position = new GeoLocation();
        position.put("lat", "60.1699");
        position.put("lon", "24.9384");
        position.put("description", "Office");
        alice.session.sendLocation("bob@localhost", position, "Here I am");
        bob.await("location alice@localhost 60.1699 24.9384 Office");
    }

    /** The server's side of one connection on a free port of 127.0.0.1, played by a test. */
    private interface Script {
        void play(RawXmpp client) throws Exception;
    }

    private static int serve(final Script script) throws IOException {
        // Port 0 picks a free port and the backlog is 1, bound to loopback only; the port is
        // returned at once while the thread waits in accept.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                // The listener and the accepted connection both close when the script ends; any
                // exception, such as the client closing the socket, ends the thread silently.
                try (ServerSocket s = server; RawXmpp client = new RawXmpp(s.accept())) {
                    script.play(client);
                } catch (Exception closedByTheClient) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    /** Answers the client's stream header with the server's and these features. */
    private static void open(RawXmpp client, String features) throws IOException {
        // The mark uses double quotes, so it matches only a header written with them.
        client.readUntil("version=\"1.0\">");
        client.send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " id='s' from='localhost' version='1.0'><stream:features>" + features + "</stream:features>");
    }

    private static void sasl(RawXmpp client, String element, byte[] data) throws IOException {
        // The data goes out as Base64; for example, "challenge" with the bytes "abc" becomes
        // <challenge ...>YWJj</challenge>.
        client.send("<" + element + " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64.getEncoder().encodeToString(data) + "</" + element + ">");
    }

    private static String mechanism(String name) {
        return "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>" + name + "</mechanism></mechanisms>";
    }

    /** A DIGEST-MD5 server knowing alice's password; a false one answers with a wrong rspauth. */
    private static int digestServer(final boolean knowsThePassword) throws Exception {
        // Java's SASL server gets "alice" for every password callback and authorizes any id; the
        // null properties leave its defaults in place.
        final SaslServer digest = Sasl.createSaslServer("DIGEST-MD5", "xmpp", "localhost", null, callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof PasswordCallback) {
                    ((PasswordCallback) c).setPassword("alice".toCharArray());
                } else if (c instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) c).setAuthorized(true);
                }
            }
        });
        return serve(client -> {
            open(client, mechanism("DIGEST-MD5"));
            client.readUntil("</auth>", "/>");
            // Evaluating no bytes yields the server's first challenge.
            sasl(client, "challenge", digest.evaluateResponse(new byte[0]));
            String response = client.readUntil("</response>");
            // Strips the response element's tags down to its Base64 body; the MIME decoder
            // tolerates line breaks in it.
            response = response.substring(response.indexOf('>', response.indexOf("<response")) + 1, response.indexOf("</response>"));
            // Checking the client's response yields the rspauth text that is sent back to the
            // client.
            String rspauth = new String(digest.evaluateResponse(Base64.getMimeDecoder().decode(response)), "UTF-8");
            if (!knowsThePassword) {
                // Swaps the last character between 0 and 1 (for example, a final "0" becomes "1"),
                // so the client's check of the server fails.
                rspauth = rspauth.substring(0, rspauth.length() - 1) + (rspauth.endsWith("0") ? "1" : "0");
            }
            sasl(client, "challenge", rspauth.getBytes("UTF-8"));
            // Success follows whatever the client answers, so only the client's own rspauth check
            // can refuse.
            client.readUntil("</response>", "/>");
            client.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            open(client, "");
            // Holds the connection until the client ends its stream.
            client.readUntil("</stream:stream>");
        });
    }

    /** DIGEST-MD5 (its challenge offering the default qop): signed in where the server shows it knows the password, else refused as a wrong password is. */
    @Test
    public void digestSignInChecksTheServersRspauth() throws Exception {
        // Each login gets its own server and port; the first client is closed here, so signOut
        // closes only the second.
        alice = new XmppTestClient("alice", digestServer(true));
        alice.session.login("alice", "alice", "phone");
        assertTrue(alice.session.isConnected());
        alice.close();
        alice = new XmppTestClient("alice", digestServer(false));
        try {
            alice.session.login("alice", "alice", "phone");
            fail("signed in to a server that does not know the password");
        } catch (Exception e) {
            assertEquals(4, ((StatusException) e).status);
        }
    }

    /** A server whose service discovery lists no items offers the user search field alone. */
    @Test
    public void searchFieldsOfAServerThatListsNoItems() throws Exception {
        // Accepts any PLAIN sign-in and answers each disco query with an empty query of the same
        // namespace and id, so the server lists no items.
        int port = serve(client -> {
            open(client, mechanism("PLAIN"));
            client.readUntil("</auth>");
            client.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            open(client, "");
            // Loops until readUntil throws, on the 10 s read timeout or when the client closes,
            // and serve swallows that exception.
            while (true) {
                String iq = client.readUntil("</iq>");
                Matcher id = Pattern.compile("id=[\"']([^\"']+)").matcher(iq);
                Matcher ns = Pattern.compile("xmlns=[\"'](http://jabber.org/protocol/disco#\\w+)").matcher(iq);
                if (id.find() && ns.find()) {
                    client.send("<iq type='result' from='localhost' id='" + id.group(1) + "'><query xmlns='" + ns.group(1) + "'/></iq>");
                }
            }
        });
        alice = new XmppTestClient("alice", port);
        alice.session.login("alice", "alice", "phone");
        SearchField[] fields = alice.session.getSearchFields();
        assertEquals(1, fields.length);
        assertEquals("user", fields[0].variable);
    }

    /** Keep-alive: a ping that cannot be sent (the connection is gone) waits for its next round instead of resending at once. */
    @Test
    public void keepAliveWaitsAfterAFailedPing() throws Exception {
        // Built on a connection made from null, so the first ping cannot be sent.
        PingTask pinger = new PingTask(null, new XmppConnection(null));
        pinger.keepAlive.start();
        try {
            // Polls up to 50 times, 20 ms apart (about 1 s), until the thread sits in a timed wait
            // for its next round.
            for (int i = 0; i < 50 && pinger.keepAlive.getState() != Thread.State.TIMED_WAITING; ++i) {
                Thread.sleep(20);
            }
            assertEquals(Thread.State.TIMED_WAITING, pinger.keepAlive.getState());
        } finally {
            // Stops the thread by setting stopped and then waking its wait under the object's
            // lock.
            pinger.stopped = true;
            synchronized (pinger) {
                pinger.notifyAll();
            }
        }
    }

    /** What is still buffered for the socket is written when the stream is closed. */
    @Test
    public void closingTheSocketStreamWritesWhatIsBuffered() throws Exception {
        ByteArrayOutputStream socket = new ByteArrayOutputStream();
        // The 1024-byte buffer holds all 16 written bytes, so nothing reaches socket before close.
        OutputStream out = new BufferedOutput(socket, 1024);
        out.write("</stream:stream>".getBytes("UTF-8"));
        out.close();
        assertEquals("</stream:stream>", socket.toString("UTF-8"));
    }
}
