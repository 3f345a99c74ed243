/*
 * Runs the contact tasks of the messenger in name order, each test starting from the screen and
 * roster the one before leaves. Every run registers fresh accounts named with a per-run tag.
 * FRIEND publishes a vCard and presence once in setup, then answers the requests the tests send
 * it. Commands go through onItemCommand, or through the screen manager's commandAction for alert
 * prompts. The helpers read command lists, queued alerts and the contact list by reflection, and
 * waitFor polls while the network and UI threads catch up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.waitFor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.appl.yukon.Local;

/**
 * Adding, deleting, authorizing, finding contacts and a contact's details: IMClientApp beside
 * IMServerMidlet (both in the emulator, signed in as an account of its own) against the Prosody of
 * bin/services.sh; the other accounts are RawXmpp connections.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactJobsTest {
    /**
     * Clock value from 0 to 99999, appended to every account name so each run signs up new users.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000);
    private static final String DOMAIN = "localhost", PASSWORD = "secret-j11";
    private static final String ME = "j11-me" + RUN, FRIEND = "j11-fr" + RUN, ASK1 = "j11-a1" + RUN, ASK2 = "j11-a2" + RUN;
    private static MIDlet server;
    private static MIDlet ui;
    private static XmppClient client;
    private static MessengerController controller;
    private static RawXmpp friend;

    @BeforeClass
    public static void startBothMidlets() throws Exception {
        RawXmpp.registerAll(DOMAIN, PASSWORD, ME, FRIEND, ASK1, ASK2);
        friend = new RawXmpp(FRIEND, DOMAIN, PASSWORD);
        // The vCard is stored before the tests read it: c_ expects its nickname and family name,
        // and g_ finds the user by that family name.
        friend.send("<iq type='set' id='v'><vCard xmlns='vcard-temp'><NICKNAME>freddy</NICKNAME>"
                + "<N><FAMILY>Friend" + RUN + "</FAMILY><GIVEN>Fred</GIVEN></N></vCard></iq>");
        friend.readUntil("id='v'", "id=\"v\"");
        friend.send("<presence><status>fred here</status></presence>");
        server = MidletRunner.startServer(ME, PASSWORD);
        client = MidletRunner.client(server);
        startUi(null);
    }

    @AfterClass
    public static void stopBothMidlets() throws Exception {
        MidletRunner.stopBoth(ui, server);
        if (friend != null) {
            friend.close();
        }
    }

    /** Starts the user interface beside the server MIDlet, with a launch argument (or none). */
    private static void startUi(String launch) throws Exception {
        // Deleted first so that a launch argument left by an earlier start is not read again.
        File args = new File(System.getProperty("bgutils.args"));
        args.delete();
        if (launch != null) {
            Files.write(args.toPath(), launch.getBytes("UTF-8"));
        }
        ui = MidletRunner.startUi(ui, launch == null);
        controller = MidletRunner.controller(ui);
    }

    @Test
    public void a_addContactByAddressAsksTheOtherAndShowsItOnceAccepted() throws Exception {
        waitFor(() -> screen() instanceof MainCanvas && controller.isOnline());
        addByAddress(FRIEND);
        // The request must come from ME's bare ID. Accepting it and sending presence puts FRIEND
        // in the list with that presence text.
        assertTrue(friend.readUntil("type='subscribe'").contains("from='" + ME + "@" + DOMAIN + "'"));
        friend.send("<presence type='subscribed' to='" + ME + "@" + DOMAIN + "'/>");
        friend.send("<presence><status>fred here</status></presence>");
        waitFor(() -> contact(FRIEND) != null && contact(FRIEND).getStatusType() == 8);
        assertEquals("fred here", contact(FRIEND).getPresenceText());
    }

    /** NameEntryForm offers the add command (13) only for a user ID that validateUsername accepts. */
    @Test
    public void b_invalidAddressIsNotOfferedForAdding() throws Exception {
        // Command 9 opens the name entry form. itemStateChanged is called by hand because a
        // programmatic setString does not notify the listener.
        controller.onItemCommand((short) 9, null, screen());
        NameEntryForm form = (NameEntryForm) screen();
        // "no one" contains a space and gets no add command; "someone" gets one.
        form.inputField.setString("no one");
        form.itemStateChanged(form.inputField);
        assertFalse(hasCommand(form, 13));
        form.inputField.setString("someone");
        form.itemStateChanged(form.inputField);
        assertTrue(hasCommand(form, 13));
        controller.onItemCommand((short) 1, null, form);
    }

    @Test
    public void c_contactDetailsShowThePublishedVCard() throws Exception {
        select(FRIEND);
        // Command 25 leads, once the vCard arrives, to a detail form whose profile holds the
        // published fields.
        controller.onItemCommand((short) 25, null, screen());
        waitFor(() -> screen() instanceof ContactDetailForm);
        Profile profile = ((ContactDetailForm) screen()).profile;
        assertEquals("freddy", profile.nickname);
        assertEquals("Friend" + RUN, profile.lastName);
        controller.onItemCommand((short) 1, null, screen());
    }

    @Test
    public void d_deleteContactFromTheList() throws Exception {
        select(FRIEND);
        // Command 10 raises a prompt starting "Delete ", and command 11 confirms it. ME then sends
        // FRIEND unavailable presence from a full ID, hence the '/'.
        controller.onItemCommand((short) 10, null, screen());
        answer("Delete ", 11);
        assertTrue(friend.readUntil("type='unavailable'").contains("from='" + ME + "@" + DOMAIN + "/"));
        waitFor(() -> contact(FRIEND) == null);
    }

    @Test
    public void e_addAndDeleteContactFromLaunches() throws Exception {
        // Started with add_contact, the UI opens straight on the name entry form, so addByAddress
        // skips command 9.
        MidletRunner.stop(ui);
        startUi("add_contact");
        waitFor(() -> screen() instanceof NameEntryForm);
        addByAddress(FRIEND);
        assertTrue(friend.readUntil("type='subscribe'").contains("from='" + ME + "@" + DOMAIN + "'"));
        friend.send("<presence type='subscribed' to='" + ME + "@" + DOMAIN + "'/>");
        waitFor(() -> XmppClient.getContactStore(client).findContact(FRIEND + "@" + DOMAIN) != null);

        long uid = XmppClient.getContactStore(client).findContact(FRIEND + "@" + DOMAIN).getUid();
        // A del_contact launch with the stored uid raises the same kind of prompt, confirmed here
        // by command 15.
        startUi("del_contact " + uid);
        answer("Delete ", 15);
        assertTrue(friend.readUntil("type='unavailable'").contains("from='" + ME + "@" + DOMAIN + "/"));
        waitFor(() -> XmppClient.getContactStore(client).findContact(FRIEND + "@" + DOMAIN) == null);
        startUi(null);
        waitFor(() -> screen() instanceof MainCanvas);
    }

    @Test
    public void f_requestsArriveOneIsAcceptedTheOtherRefused() throws Exception {
        try (RawXmpp one = new RawXmpp(ASK1, DOMAIN, PASSWORD); RawXmpp two = new RawXmpp(ASK2, DOMAIN, PASSWORD)) {
            for (RawXmpp asker : new RawXmpp[] {one, two}) {
                // Each asker fetches its roster, sends presence and waits for the roster result
                // (either quote style) before asking ME to subscribe.
                asker.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq><presence/>");
                asker.readUntil("id='r'", "id=\"r\"");
                asker.send("<presence type='subscribe' to='" + ME + "@" + DOMAIN + "'/>");
            }
            // Both requests must be pending before either is answered. Command 42 on ASK1's prompt
            // and 43 on ASK2's lead to the roster pushes checked below.
            waitFor(() -> controller.session.getPendingAuth().length == 2);
            answer(ASK1 + "@" + DOMAIN + " wants to add you", 42);
            answer(ASK2 + "@" + DOMAIN + " wants to add you", 43);
            assertTrue(one.readUntil("subscription='to'").contains("jid='" + ME + "@" + DOMAIN + "'"));
            String push; // the roster push that takes the pending "ask" away (attributes come in any order)
            do {
                // Each read is cut at its first </iq>, so text from a later push cannot satisfy
                // the check. Reading repeats until a push has subscription='none' and no ask.
                push = two.readUntil("</iq>");
                push = push.substring(0, push.indexOf("</iq>"));
            } while (push.contains("ask=") || !push.contains("subscription='none'"));
            waitFor(() -> controller.session.getPendingAuth().length == 0);
            waitFor(() -> contact(ASK1) != null);
            assertNull(contact(ASK2));
        }
    }

    /** Search by last name (mod_vjud searches vCards); nothing filled offers no search; a refused search ends in "no results". */
    @Test
    public void g_searchFindsAUserAndAddsIt() throws Exception {
        waitFor(() -> screen() instanceof MainCanvas && contact(FRIEND) == null);
        controller.onItemCommand((short) 9, null, screen());
        controller.onItemCommand((short) 51, null, screen());
        SearchForm form = (SearchForm) screen();
        TextField last = null;
        // The last field whose label equals Local.a(130) is used. If none matches, last stays null
        // and setString throws.
        for (int i = 0; i < form.size(); i++) {
            if (Local.a(130).equals(form.get(i).getLabel())) {
                last = (TextField) form.get(i);
            }
        }
        assertFalse(hasCommand(form, 52));
        // Filling one field makes search command 52 appear. The one-letter search then ends in a
        // queued alert with localized string 155.
        last.setString("F");
        form.itemStateChanged(last);
        assertTrue(hasCommand(form, 52));
        controller.onItemCommand((short) 52, null, form);
        waitFor(() -> queued(LocalStrings.getLocalized(155)));
        // The full family name in lower case, searched again from the same form, must list FRIEND
        // as the selected result.
        last.setString("friend" + RUN);
        controller.onItemCommand((short) 52, null, form);
        waitFor(() -> screen() instanceof ItemListScreen);
        assertEquals(FRIEND + "@" + DOMAIN, ((ItemListScreen) screen()).getSelectedName());
        // Command 97 shows the found user's details. After going back, command 53 raises a prompt
        // built from string 203 with FRIEND's ID, confirmed by 13.
        controller.onItemCommand((short) 97, null, screen());
        assertFalse(hasCommand((ContactDetailForm) screen(), 10)); // a found user offers no Delete
        controller.onItemCommand((short) 1, null, screen());
        controller.onItemCommand((short) 53, null, screen());
        answer(LocalStrings.getLocalized(203, new String[] {FRIEND + "@" + DOMAIN}), 13);
        assertTrue(friend.readUntil("type='subscribe'").contains("from='" + ME + "@" + DOMAIN + "'"));
    }

    private static void addByAddress(String user) throws Exception {
        if (!(screen() instanceof NameEntryForm)) {
            controller.onItemCommand((short) 9, null, screen());
        }
        NameEntryForm form = (NameEntryForm) screen();
        form.inputField.setString(user);
        controller.onItemCommand((short) 13, null, form);
    }

    private static MenuCommand command(Displayable d, int code) throws Exception {
        // getCommands is called by reflection. The first MenuCommand with the code is returned, or
        // null when there is none.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (c instanceof MenuCommand && ((MenuCommand) c).code == code) {
                return (MenuCommand) c;
            }
        }
        return null;
    }

    private static boolean hasCommand(Displayable d, int code) throws Exception {
        return command(d, code) != null;
    }

    /** Waits for the prompt of that text among the alerts queued and gives its command, as its soft key does. */
    private static void answer(String text, int code) throws Exception {
        // Polls the screen manager's private alert vector. toArray takes a snapshot while the UI
        // thread may change the vector, and a later matching alert replaces an earlier one in
        // prompt.
        Field queue = ScreenManager.class.getDeclaredField("alerts");
        queue.setAccessible(true);
        Alert[] prompt = new Alert[1];
        waitFor(() -> {
            if (MessengerController.getScreen(controller) == null) {
                return false; // a user interface started with a launch argument builds its screens a moment later
            }
            for (Object a : ((Vector<?>) queue.get(MessengerController.getScreen(controller))).toArray()) {
                if (((Alert) a).getString() != null && ((Alert) a).getString().startsWith(text) && command((Alert) a, code) != null) {
                    prompt[0] = (Alert) a;
                }
            }
            return prompt[0] != null;
        });
        MessengerController.getScreen(controller).commandAction(command(prompt[0], code), prompt[0]);
    }

    private static boolean queued(String text) throws Exception {
        Field queue = ScreenManager.class.getDeclaredField("alerts");
        queue.setAccessible(true);
        for (Object a : ((Vector<?>) queue.get(MessengerController.getScreen(controller))).toArray()) {
            if (text.equals(((Alert) a).getString())) {
                return true;
            }
        }
        return false;
    }

    private static void select(String user) throws Exception {
        // Waits for the list and the user in it, so callers can select right after a screen
        // change.
        waitFor(() -> screen() instanceof MainCanvas && contact(user) != null);
        ((MainCanvas) screen()).selectItem(contact(user));
    }

    private static Contact2 contact(String user) throws Exception {
        // Reads the contact view's items, not the current screen, so it works while another screen
        // is shown.
        Field items = MainCanvas.class.getDeclaredField("items");
        items.setAccessible(true);
        for (Object c : (Vector<?>) items.get(controller.contactView)) {
            if (((Contact2) c).getGlobalId().equals(user + "@" + DOMAIN)) {
                return (Contact2) c;
            }
        }
        return null;
    }

    private static String alert() {
        Displayable d = Display.getDisplay(ui).getCurrent();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    private static Displayable screen() {
        return MidletRunner.screen(controller);
    }
}
