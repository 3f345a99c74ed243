package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Issue 14's jobs from IMClientApp's start (FgOnlyMode) against the servers of bin/services.sh:
 * sharing the own position and a contact's, places, recommending by text message, help screens,
 * calling a number and opening a link. j14a is signed in through the user interface, j14b is its
 * contact (XmppTestClient); the phone's cell is one of the SUPL stand-in's.
 */
public class ShareRecommendHelpJobsTest {
    private static final File OUTBOX = new File("target/j14-sms-outbox.txt").getAbsoluteFile();
    private static final File LANDMARKS = new File("target/j14-landmarks").getAbsoluteFile();
    /** The URLs the MIDlet asked the device to handle (MicroEmulator's platformRequest reports them). */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static MIDlet app;
    private static MessengerController controller;
    private static XmppTestClient bob;

    @BeforeClass
    public static void signIn() throws Exception {
        System.setProperty("com.nokia.mid.imsi", "244051234567890");
        System.setProperty("com.nokia.midp.impl.isa.network.databearer", "EGPRS");
        System.setProperty("com.nokia.mid.networkID", "24405");
        System.setProperty("com.nokia.mid.lac", "4200");
        System.setProperty("Cell-ID", "12345");
        System.setProperty("microedition.location.version", "1.0");
        deleteTree(LANDMARKS);
        System.setProperty("stub.landmarks.dir", LANDMARKS.getPath());
        OUTBOX.delete();
        System.setProperty("sms.outbox", OUTBOX.getPath());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                    requests.add(text.substring(text.indexOf(": ") + 2));
                }
            }
        });

        deleteTree(new File("target/emulator-fs"));
        app = MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp",
                Collections.singletonMap("FgOnlyMode", "enabled"));
        Field field = app.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        controller = (MessengerController) field.get(app);

        WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        register("j14a");
        register("j14b");
        XmppTestClient alice = XmppTestClient.signIn("j14a");
        bob = XmppTestClient.signIn("j14b");
        XmppTestClient.befriend(alice, bob);
        alice.close();
        bob.sendPresence(8);
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(2));
        controller.onItemCommand((short) 5, null, welcome);
        LoginForm login = (LoginForm) waitFor(LoginForm.class);
        login.userField.setString("j14a");
        login.passwordField.setString("j14a");
        controller.onItemCommand((short) 3, null, login);
        controller.onItemCommand((short) 41, null, waitFor(TextReaderCanvas.class));
        waitFor(MainCanvas.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            MidletRunner.stop(app);
        }
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void ownPositionReachesTheContactAsGeoloc() throws Exception {
        MainCanvas contacts = (MainCanvas) waitFor(MainCanvas.class);
        contacts.selectItem(waitForContact("j14b@localhost"));
        controller.onItemCommand((short) 33, null, contacts);
        bob.await("location j14a@localhost 60.1699 24.9384");
    }

    /** Makes the account (password = name) on the Prosody of bin/services.sh. */
    private static void register(String name) throws Exception {
        ProcessBuilder register = new ProcessBuilder("prosodyctl", "--config", "prosody/prosody.cfg.lua",
                "register", name, "localhost", name).inheritIO();
        register.environment().put("PROSODY_DATA", new File("target/prosody").getAbsolutePath());
        assertEquals(0, register.start().waitFor());
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /** Waits up to 30 s for a screen of the class on top. */
    private static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable top = ScreenManager.getInstance() == null ? null : ScreenManager.getInstance().peek();
            if (type.isInstance(top)) {
                return top;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getName() + " on top but " + ScreenManager.getInstance().peek());
    }

    /** Waits up to 30 s for the contact in the contact list, online. */
    private static Contact2 waitForContact(String jid) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            MessageCursor contacts = MessengerController.getContext(controller).getConnectionState();
            for (Contact2 c = contacts.fetchNext(); c != null; c = contacts.fetchNext()) {
                if (jid.equals(c.getGlobalId()) && c.getStatusType() == 8) {
                    return c;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(jid + " not online in the contact list");
    }
}
