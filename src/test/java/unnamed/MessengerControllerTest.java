package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The user interface MIDlet in FgOnlyMode (its own XmppClient), against the servers of bin/services.sh:
 * from the welcome screen a sign-in with alice (her terms of service accepted) reaches the contact list
 * holding her friend bob, online.
 */
public class MessengerControllerTest {

    @Test
    public void signInFromWelcomeReachesContactList() throws Exception {
        RawXmpp bob = new RawXmpp("bob", "localhost", "bob");
        try (RawXmpp alice = new RawXmpp("alice", "localhost", "alice")) {
            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            Thread.sleep(300);
            bob.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
            Thread.sleep(300);
            alice.send("<presence to='bob@localhost' type='subscribed'/>");
            Thread.sleep(300);
        }
        bob.send("<presence/>");
        deleteTree(new File("target/emulator-fs"));
        MIDlet app = MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp",
                Collections.singletonMap("FgOnlyMode", "enabled"));
        try {
            WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
            MessengerController controller = controller(app);
            SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(2));
            controller.onItemCommand((short) 5, null, welcome);

            LoginForm login = (LoginForm) waitFor(LoginForm.class);
            login.userField.setString("alice");
            login.passwordField.setString("alice");
            controller.onItemCommand((short) 3, null, login);
            Displayable terms = waitFor(TextReaderCanvas.class);
            controller.onItemCommand((short) 41, null, terms);

            waitFor(MainCanvas.class);
            assertTrue(controller.isOnline());
            assertEquals(8, waitForContact(controller, "bob@localhost").getStatusType());
        } finally {
            MidletRunner.stop(app);
            bob.close();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    private static MessengerController controller(MIDlet app) throws Exception {
        Field field = app.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        return (MessengerController) field.get(app);
    }

    /** Waits up to 30 s for a screen of the class on top. */
    private static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable top = (ScreenManager.getInstance() == null) ? null : ScreenManager.getInstance().peek();
            if (type.isInstance(top)) {
                return top;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " on top but " + ScreenManager.getInstance().peek());
    }

    /** Waits up to 30 s for the contact in the contact store, online. */
    private static Contact2 waitForContact(MessengerController controller, String jid) throws InterruptedException {
        Contact2 found = null;
        for (int i = 0; i < 300 && (found == null || found.getStatusType() != 8); i++) {
            Thread.sleep(100);
            MessageCursor contacts = MessengerController.getContext(controller).getConnectionState();
            for (Contact2 c = contacts.fetchNext(); c != null; c = contacts.fetchNext()) {
                if (jid.equals(c.getGlobalId())) {
                    found = c;
                }
            }
        }
        assertNotNull(jid + " not in the contact list", found);
        return found;
    }
}
