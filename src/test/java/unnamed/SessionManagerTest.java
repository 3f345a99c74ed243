package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The XMPP jobs through SessionManager against the Prosody of bin/services.sh. */
public class SessionManagerTest {
    private XmppTestClient alice;
    private XmppTestClient bob;

    @BeforeClass
    public static void startEmulator() throws Exception {
        TestDevice.start();
    }

    @After
    public void signOut() {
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
        alice.session.fetchInfo("bob@localhost");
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
        XmppTestClient.befriend(alice, bob);
        alice.sendPresence(8);
        bob.sendPresence(8);
        alice.await("entry bob@localhost 8 here");
    }

    @Test
    public void messageReachesTheOtherAccount() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        bob.sendPresence(8);
        alice.session.register("bob@localhost", null, null, "hello bob");
        bob.await("alert alice@localhost hello bob");
    }

    @Test
    public void vCardIsWrittenAndRead() throws Exception {
        bob = XmppTestClient.signIn("bob");
        bob.storeAsAccount();
        Profile mine = new Profile(bob.jid, "Bob", "Builder", "bobby", "bob@example.org", null, null, null, null, null, null, true);
        bob.session.saveContact(mine, null, true);
        alice = XmppTestClient.signIn("alice");
        alice.storeAsAccount();
        final Profile[] read = new Profile[1];
        alice.session.updateOption("bob@localhost", new StreamChannel() {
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
        bob.session.saveContact(new Profile(bob.jid, "Bob", "Builder", "bobby", null, null, null, null, null, null, null, true), null, true);
        alice = XmppTestClient.signIn("alice");
        SearchField[] fields = alice.session.getEntries();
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
        alice.sendPresence(4);
        bob.await("entry alice@localhost 3");
        assertTrue(alice.session.isConnected());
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
        GeoLocation position = new GeoLocation();
        position.put("lat", "60.1699");
        position.put("lon", "24.9384");
        position.put("description", "Office");
        alice.session.addItem("bob@localhost", position, "Here I am");
        bob.await("location alice@localhost 60.1699 24.9384 Office");
    }
}
