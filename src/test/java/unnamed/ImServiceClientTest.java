package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The user interface's link to the server MIDlet: ImServiceClient's events answered by YukonServer
 * from the XmppClient of IMServerMidlet (in the emulator), against the Prosody and the phone services
 * of bin/services.sh.
 */
public class ImServiceClientTest {

    /** The user interface's side, which these events do not reach. */
    static final class Ui implements ResponseListener {
        public void onConnectionState(byte type) {
        }

        public void onContactsModified(long max, long amount) {
        }

        public void onNewMessage(long value, boolean flag) {
        }

        public void onHistoryLock(String msg) {
        }

        public void onContactAdded(String stringResource) {
        }

        public void onAuthorizeRequest(String stringResource) {
        }

        public void onAccountPresenceChanged(String from, String code) {
        }
    }

    @Test
    public void signInThroughTheServerMidletShowsInItsStatusAndAccount() throws Exception {
        // a fresh start of the server MIDlet, as in its own emulator, after tests that made an AccountStore
        Field instance = AccountStore.class.getDeclaredField("instance");
        // Clearing the static instance makes the MIDlet build a new AccountStore.
        instance.setAccessible(true);
        instance.set(null, null);
        MIDlet server = MidletRunner.start("com.nokia.mid.appl.yukon.bgserver.IMServerMidlet", new HashMap<String, String>());
        ImServiceClient client = ImServiceClient.create(new Ui());
        try {
            // Logging out first makes status 0 whatever earlier tests left behind.
            client.logout();
            assertEquals(0, client.getConnStatus());

            // This requires the account alice, with password alice, on the server.
            client.login("alice", "alice");
            assertEquals(2, client.getConnStatus());
            assertEquals("alice", client.getCurrentAccount().getJid());

            client.logout();
            assertEquals(0, client.getConnStatus());
            try {
                client.login("alice", "wrong");
                fail("signed in with a wrong password");
            } catch (StatusException e) {
                // A wrong password fails with status 4 instead of signing in.
                assertEquals(4, e.status);
            }
            // After deleteAccount there is no current account.
            client.deleteAccount();
            assertNull(client.getCurrentAccount());
        } finally {
            client.close();
            if (server != null) {
                MidletRunner.stop(server);
            }
        }
    }
}
