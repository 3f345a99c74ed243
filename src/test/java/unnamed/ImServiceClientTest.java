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
        public void onCode(byte type) {
        }

        public void onProgress(long max, long amount) {
        }

        public void onFlag(long value, boolean flag) {
        }

        public void onMessage(String msg) {
        }

        public void onWarning(String stringResource) {
        }

        public void onError(String stringResource) {
        }

        public void onEvent(String from, String code) {
        }
    }

    @Test
    public void signInThroughTheServerMidletShowsInItsStatusAndAccount() throws Exception {
        // a fresh start of the server MIDlet, as in its own emulator, after tests that made an AccountManager2
        Field instance = AccountManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MIDlet server = MidletRunner.start("com.nokia.mid.appl.yukon.bgserver.IMServerMidlet", new HashMap<String, String>());
        ImServiceClient client = ImServiceClient.create(new Ui());
        try {
            client.logout();
            assertEquals(0, client.getConnStatus());

            client.login("alice", "alice");
            assertEquals(2, client.getConnStatus());
            assertEquals("alice", client.getCurrentAccount().getJid());

            client.logout();
            assertEquals(0, client.getConnStatus());
            try {
                client.login("alice", "wrong");
                fail("signed in with a wrong password");
            } catch (StatusException e) {
                assertEquals(4, e.status);
            }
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
