package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.controller;
import static unnamed.MidletRunner.deleteTree;
import static unnamed.MidletRunner.waitFor;
import static unnamed.MidletRunner.waitForContact;

import java.io.File;
import java.util.Collections;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The user interface MIDlet in FgOnlyMode (its own XmppClient), against the servers of bin/services.sh:
 * from the welcome screen a sign-in with alice (her terms of service accepted) reaches the contact list
 * holding her friend bob, online; paused and resumed, the MIDlet shows that list again, not a splash screen.
 */
public class MessengerControllerTest {

    @Test
    public void signInFromWelcomeReachesContactList() throws Exception {
        // bob stays connected through the test. alice's session closes once the subscriptions in
        // both directions are done.
        RawXmpp bob = new RawXmpp("bob", "localhost", "bob");
        try (RawXmpp alice = new RawXmpp("alice", "localhost", "alice")) {
            alice.send("<presence to='bob@localhost' type='subscribe'/>");
            // Each step gets time at the server before the next one depends on it.
            Thread.sleep(300);
            bob.send("<presence to='alice@localhost' type='subscribed'/><presence to='alice@localhost' type='subscribe'/>");
            Thread.sleep(300);
            alice.send("<presence to='bob@localhost' type='subscribed'/>");
            Thread.sleep(300);
        }
        // bob's presence is sent after the subscriptions, so alice finds him online.
        bob.send("<presence/>");
        // A fresh file system, so the MIDlet starts at the welcome screen with no stored account.
        deleteTree(new File("target/emulator-fs"));
        MIDlet app = MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp",
                Collections.singletonMap("FgOnlyMode", "enabled"));
        try {
            waitFor(WelcomeForm.class);
            MessengerController controller = controller(app);
            MidletRunner.signIn(controller, "alice", "alice");
            assertTrue(controller.isOnline());
            // 8 is the status type that waitForContact treats as online.
            assertEquals(8, waitForContact(controller, "bob@localhost").getStatusType());
            MIDletBridge.getMIDletAccess(app).pauseApp();
            MIDletBridge.getMIDletAccess(app).startApp();
            // Gives the resumed MIDlet time to put a screen up before the display is checked.
            Thread.sleep(1000);
            assertSame(waitFor(MainCanvas.class), Display.getDisplay(app).getCurrent());
        } finally {
            MidletRunner.stop(app);
            bob.close();
        }
    }
}
