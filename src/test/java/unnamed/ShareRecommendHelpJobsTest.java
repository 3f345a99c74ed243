/*
 * End-to-end tests that run the MIDlet inside MicroEmulator, drive its screens by passing command
 * codes to MessengerController.onItemCommand, and check what leaves the program: stanzas read by
 * the contact's raw XMPP connection, URLs caught from the emulator's messages, and the files the
 * MIDlet writes for text messages, stored places and launched files. signIn prepares system
 * properties and files, creates both accounts and makes them contacts, then signs the MIDlet in.
 * Every test shares the static app, controller, contact connection and request list, and each one
 * first returns to the contact list through home. The helpers poll with short sleeps because the
 * MIDlet's screens and network work finish on other threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.alertTexts;
import static unnamed.MidletRunner.deleteTree;
import static unnamed.MidletRunner.waitFor;
import static unnamed.MidletRunner.waitForContact;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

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
 * calling a number, opening a link or a file. j14a is signed in through the user interface, j14b is
 * its contact (RawXmpp); the phone's cell is one of the SUPL stand-in's.
 */
public class ShareRecommendHelpJobsTest {
    /**
     * Each path is made absolute so it names the same file wherever it is resolved; signIn deletes
     * the files first, so the checks only see this run's output.
     */
    private static final File OUTBOX = new File("target/j14-sms-outbox.txt").getAbsoluteFile();
    private static final File LANDMARKS = new File("target/j14-landmarks").getAbsoluteFile();
    private static final File LAUNCHED = new File("target/j14-launched.txt").getAbsoluteFile();
    /** The URLs the MIDlet asked the device to handle (MicroEmulator's platformRequest reports them). */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static MIDlet app;
    private static MessengerController controller;
    private static RawXmpp bob;

    @BeforeClass
    public static void signIn() throws Exception {
        // These properties are set before MidletRunner.start, so they are already in place when
        // the MIDlet starts.
        System.setProperty("com.nokia.mid.imsi", "244051234567890");
        System.setProperty("com.nokia.midp.impl.isa.network.databearer", "EGPRS");
        System.setProperty("com.nokia.mid.networkID", "24405");
        System.setProperty("com.nokia.mid.lac", "4200");
        System.setProperty("Cell-ID", "12345");
        System.setProperty("microedition.location.version", "1.0");
        // The landmarks directory is emptied before its path is handed over, so landmarks.txt only
        // holds places stored during this run.
        deleteTree(LANDMARKS);
        System.setProperty("stub.landmarks.dir", LANDMARKS.getPath());
        OUTBOX.delete();
        System.setProperty("sms.outbox", OUTBOX.getPath());
        LAUNCHED.delete();
        System.setProperty("launcher.log", LAUNCHED.getPath());
        // The listener sees every emulator message but keeps only the URL-request notices, cut
        // after the first ": ", so "...following URL: tel:0401234567" is stored as
        // "tel:0401234567".
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                    requests.add(text.substring(text.indexOf(": ") + 2));
                }
            }
        });

        // Deleting the emulator's file system lets the MIDlet start with nothing left there by an
        // earlier run; the file browser test later writes under the same tree.
        deleteTree(new File("target/emulator-fs"));
        app = MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp",
                Collections.singletonMap("FgOnlyMode", "enabled"));
        waitFor(WelcomeForm.class);
        controller = MidletRunner.controller(app);
        // Both accounts are registered and made mutual contacts through throwaway XmppTestClient
        // sessions, which are closed again before the contact's raw connection and the MIDlet sign
        // in.
        RawXmpp.register("j14a", "localhost", "j14a");
        RawXmpp.register("j14b", "localhost", "j14b");
        XmppTestClient alice = XmppTestClient.signIn("j14a");
        XmppTestClient friend = XmppTestClient.signIn("j14b");
        XmppTestClient.befriend(alice, friend);
        alice.close();
        friend.close();
        // the contact on a phone of its own: a connection apart from the program's classes
        bob = new RawXmpp("j14b", "localhost", "j14b");
        // An initial presence makes the raw connection an available resource, so the server routes
        // chat messages addressed to j14b to it.
        bob.send("<presence/>");
        // Signing the MIDlet in last means the roster it fetches already contains j14b.
        MidletRunner.signIn(controller, "j14a", "j14a");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Either field stays null when signIn failed before assigning it, so each is closed only
        // if it was created.
        if (app != null) {
            MidletRunner.stop(app);
        }
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void ownPositionReachesTheContactAsGeoloc() throws Exception {
        // Selecting the contact before command 33 makes the command act on j14b. The contact's
        // connection then reads up to the first closing message tag, and that message must carry a
        // geoloc with these coordinates.
        MainCanvas contacts = home();
        contacts.selectItem(waitForContact(controller, "j14b@localhost"));
        controller.onItemCommand((short) 33, null, contacts);
        String message = bob.readUntil("</message>");
        assertTrue(message, message.contains("<geoloc") && message.contains("60.1699") && message.contains("24.9384"));
        // the progress "Sending location..." is taken down
        waitFor(() -> !alertTexts().contains(LocalStrings.getLocalized(201)));
        // the position sent stands in the chat and opens on the map
        FilterableListForm chat = (FilterableListForm) waitFor(FilterableListForm.class);
        // Kind 2 with null accepts any place, as no name is checked here.
        assertNotNull(focus(chat, 2, null));
        // Clearing the list before command 89 means waitForRequest can only match a URL this
        // command produced.
        requests.clear();
        controller.onItemCommand((short) 89, null, chat);
        assertTrue(requests.toString(), waitForRequest("localapp://maps/show?landmarks=("));
    }

    @Test
    public void broadcastIntervalReachesTheServer() throws Exception {
        // Item 1 of the settings list with command 56 opens the location form. The toggle and
        // period ChoiceGroups are fields of the settings list, read by reflection and set
        // directly, and after command 83 the account's idle seconds must be 600.
        controller.onItemCommand((short) 29, null, home());
        AlertSettingsList settings = (AlertSettingsList) waitFor(AlertSettingsList.class);
        settings.setSelectedIndex(1, true);
        controller.onItemCommand((short) 56, null, settings);
        Form location = (Form) waitFor(Form.class);
        choice(settings, "toggle").setSelectedIndex(0, true);
        choice(settings, "period").setSelectedIndex(1, true);
        controller.onItemCommand((short) 83, null, location);
        assertEquals(600, controller.session.getCurrentAccount().getIdleSeconds());
    }

    @Test
    public void contactsPositionIsOpenedSavedAsPlaceListedAndRemoved() throws Exception {
        // The message's geoloc description, Harbour, is the place name that the later lookups in
        // the chat, the place list and the file search for.
        bob.send("<message to='j14a@localhost' type='chat'><body>Harbour</body>"
                + "<geoloc xmlns='http://jabber.org/protocol/geoloc'><lat>60.192059</lat><lon>24.945831</lon>"
                + "<description>Harbour</description></geoloc></message>");
        FilterableListForm chat = openChatWithBob();
        // Matching the name "Harbour" makes this wait until that message has arrived and been laid
        // out, rather than stopping at any earlier place.
        assertNotNull(focus(chat, 2, "Harbour"));
        requests.clear();
        controller.onItemCommand((short) 89, null, chat);
        assertTrue(requests.toString(), waitForRequest("localapp://maps/show?landmarks=("));

        // Command 88 saves the focused place and shows the place list; the place must then appear
        // both there and in landmarks.txt on disk.
        controller.onItemCommand((short) 88, null, chat);
        SelectionList places = (SelectionList) waitFor(SelectionList.class);
        int at = indexOf(places, "Harbour");
        assertTrue("no place Harbour in " + places.items, at >= 0);
        String stored = new String(Files.readAllBytes(new File(LANDMARKS, "landmarks.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("Harbour"));

        // Deleting it with command 84 must remove it from the list's items and from the stored
        // file.
        places.setSelectedIndex(at, true);
        controller.onItemCommand((short) 84, null, places);
        assertEquals(-1, indexOf(places, "Harbour"));
        stored = new String(Files.readAllBytes(new File(LANDMARKS, "landmarks.txt").toPath()), StandardCharsets.UTF_8);
        assertFalse(stored, stored.contains("Harbour"));
        // the last place deleted, Edit (80) and Delete (84) are no longer offered
        while (places.size() > 0) {
            places.setSelectedIndex(0, true);
            controller.onItemCommand((short) 84, null, places);
        }
        // getCommands is reached on Displayable through reflection and returns the Vector of
        // commands the list offers; only MenuCommand entries are tested for the two codes.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(places)) {
            assertFalse(c instanceof MenuCommand && (((MenuCommand) c).code == 80 || ((MenuCommand) c).code == 84));
        }
    }

    @Test
    public void recommendationGoesOutAsTextMessageAndAnEmptyNumberIsRefused() throws Exception {
        // Command 27 opens the recommendation form. With an empty address, command 28 must neither
        // write an outbox line nor leave the form.
        controller.onItemCommand((short) 27, null, home());
        RecommendForm form = (RecommendForm) waitFor(RecommendForm.class);
        field(form, "addressField").setString("");
        controller.onItemCommand((short) 28, null, form);
        // An outbox line holds the number and the message separated by a tab, so no tab means
        // nothing was sent; if the file does not exist the check passes without waiting.
        assertFalse(OUTBOX.exists() && outbox().contains("\t"));
        assertTrue(ScreenManager.getInstance().peek() instanceof RecommendForm);

        field(form, "addressField").setString("+358401234567");
        controller.onItemCommand((short) 28, null, form);
        String sent = outbox();
        // The message is compared after each newline is replaced by a backslash followed by n, the
        // form in which the outbox keeps it on one line.
        assertTrue(sent, sent.startsWith("+358401234567\t") && sent.contains(form.getMessage().replace("\n", "\\n")));
    }

    @Test
    public void helpAndAboutScreensShowTheirTexts() throws Exception {
        // Command 30 opens a help topics list, which must have six entries; topic index 2 with
        // command 65 opens a page whose title is compared with Local.a(115).
        controller.onItemCommand((short) 30, null, home());
        javax.microedition.lcdui.List topics = (javax.microedition.lcdui.List) waitFor(javax.microedition.lcdui.List.class);
        assertEquals(6, topics.size());
        topics.setSelectedIndex(2, true);
        controller.onItemCommand((short) 65, null, topics);
        Form help = (Form) waitFor(Form.class);
        assertEquals(com.nokia.mid.appl.yukon.Local.a(115), help.getTitle());
        // The page's first item must be a StringItem with more than 20 characters, so a blank or
        // near-blank page fails.
        assertTrue(((javax.microedition.lcdui.StringItem) help.get(0)).getText().length() > 20);

        // home first pops the help screens, then command 31 on the contact list opens the about
        // form.
        controller.onItemCommand((short) 31, null, home());
        Form about = (Form) waitFor(Form.class);
        assertTrue(((javax.microedition.lcdui.StringItem) about.get(0)).getText().length() > 0);
    }

    @Test
    public void numberInAChatIsCalledAndLinkOpened() throws Exception {
        // One body holds both a phone number and a link, so the same chat line offers two keys.
        bob.send("<message to='j14a@localhost' type='chat'><body>call 0401234567 or see http://example.org/x</body></message>");
        FilterableListForm chat = openChatWithBob();
        requests.clear();
        // Kind 1 matches on the focused key, here the link, which command 37 then hands to the
        // device.
        assertEquals("http://example.org/x", focus(chat, 1, "http://example.org/x"));
        controller.onItemCommand((short) 37, null, chat);
        assertTrue(requests.toString(), waitForRequest("http://example.org/x"));
        // a refresh of the chat's lines (a history entry arriving) drops the focus: Up again from the end
        for (int i = 0; i < 5 && !"tel:0401234567".equals(chat.getSelectedKey()); i++) {
            // At most five Up steps are tried, so a number that never gets focus ends in the
            // assertion below rather than in a hang.
            traverse(chat);
        }
        assertEquals("tel:0401234567", chat.getSelectedKey());
        controller.onItemCommand((short) 37, null, chat);
        assertTrue(requests.toString(), waitForRequest("tel:0401234567"));
    }

    @Test
    public void fileFromTheBrowserIsOpenedAndItsDetailsShown() throws Exception {
        // the phone's picture folder
        System.setProperty("fileconn.dir.photos", "file:///C:/Images/");
        // The picture is placed in the emulator's file system tree under C:/Images, the folder the
        // property above names, so the browser lists it there.
        File picture = new File("target/emulator-fs/.microemulator/filesystem/C:/Images/j14.png");
        picture.getParentFile().mkdirs();
        Files.copy(new File("src/main/resources/default_avatar.png").toPath(), picture.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Command 50 opens the image source list; source 0 with command 87 opens the file browser
        // form.
        controller.onItemCommand((short) 50, null, home());
        ImageSourceList sources = (ImageSourceList) waitFor(ImageSourceList.class);
        sources.setSelectedIndex(0, true);
        controller.onItemCommand((short) 87, null, sources);
        CommandForm files = (CommandForm) waitFor(CommandForm.class);
        // Command 57 enters the selected folder and, on the selected file, opens it. The launcher
        // log is then read straight away and must name the file's path.
        select(files, "Images");
        controller.onItemCommand((short) 57, null, files);
        select(files, "j14.png");
        controller.onItemCommand((short) 57, null, files);
        String launched = new String(Files.readAllBytes(LAUNCHED.toPath()), StandardCharsets.UTF_8);
        assertTrue(launched, launched.contains("C:/Images/j14.png"));

        // Command 67 on the still-selected file shows an InfoForm, which must have a title.
        controller.onItemCommand((short) 67, null, files);
        assertTrue(waitFor(InfoForm.class).getTitle().length() > 0);
    }

    /** Selects the browser's entry whose path ends with the name. */
    private static void select(CommandForm files, String name) throws InterruptedException {
        // The browser fills in its entries after it is shown, so the search is repeated up to 100
        // times, 100 ms apart, for about ten seconds before failing.
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < files.size(); j++) {
                // A trailing slash is stripped before matching, so a folder path ending in
                // "Images/" matches the name "Images".
                if (files.get(j) instanceof EntryItem
                        && ((EntryItem) files.get(j)).getFile().getPath().replaceAll("/$", "").endsWith(name)) {
                    SortableForm.setSelectedItem(files, (MarkableListItem) files.get(j));
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + name + " in the browser");
    }

    /** Back to the contact list. */
    private static MainCanvas home() throws InterruptedException {
        ScreenManager screens = ScreenManager.getInstance();
        // Screens are popped until the contact list is on top or only one screen is left; waitFor
        // then also covers a contact list that is not yet shown.
        while (!(screens.peek() instanceof MainCanvas) && screens.peekPrevious() != null) {
            screens.popAndShow();
        }
        return (MainCanvas) waitFor(MainCanvas.class);
    }

    private static FilterableListForm openChatWithBob() throws Exception {
        MainCanvas contacts = home();
        contacts.selectItem(waitForContact(controller, "j14b@localhost"));
        // Command 4 on the selected contact opens the chat with it.
        controller.onItemCommand((short) 4, null, contacts);
        return (FilterableListForm) waitFor(FilterableListForm.class);
    }

    /**
     * Moves the chat's focus up from the end to the last run of the kind (1 link, 2 place); its key or place,
     * once it is the one expected (a link, or a place's name; null: any), as the message may still be arriving.
     */
    private static Object focus(FilterableListForm chat, int kind, String expected) throws Exception {
        ConversationItem list = itemList(chat);
        for (int i = 0; i < 100; i++) {
            // Each attempt lays the list out at the chat's width and a height of 2000, takes the
            // focus out so the next Up starts from the end, then steps upward until traverse
            // returns false.
            list.sizeChanged(chat.getWidth(), 2000);
            list.traverseOut();
            while (list.traverse(Canvas.UP, chat.getWidth(), 2000, new int[4])) {
                // Kind 1 reads the focused key (a link); any other kind reads the focused item,
                // which is cast to BlockedContact to compare its name.
                Object found = kind == 1 ? chat.getSelectedKey() : chat.getSelectedItem();
                if (found != null) {
                    if (expected == null || expected.equals(kind == 1 ? found : ((BlockedContact) found).name)) {
                        return found;
                    }
                    // Only the first match from the end is judged. A wrong one stops this walk and
                    // the list is refreshed for another try, up to 100 tries 100 ms apart, before
                    // null is returned.
                    break;
                }
            }
            Thread.sleep(100);
            list.refreshContents();
        }
        return null;
    }

    private static void traverse(FilterableListForm chat) throws Exception {
        // Takes one Up step on the chat's list, using the same layout size as focus.
        itemList(chat).traverse(Canvas.UP, chat.getWidth(), 2000, new int[4]);
    }

    private static ConversationItem itemList(FilterableListForm chat) throws Exception {
        // itemList is read by reflection from FilterableListForm so the chat's ConversationItem
        // can be moved directly.
        Field field = FilterableListForm.class.getDeclaredField("itemList");
        field.setAccessible(true);
        return (ConversationItem) field.get(chat);
    }

    private static int indexOf(SelectionList places, String name) {
        // Searches the list's items by name, one by one; the result is -1 when no place has that
        // name.
        for (int i = 0; i < places.items.size(); i++) {
            if (name.equals(((BlockedContact) places.items.elementAt(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean waitForRequest(String start) throws InterruptedException {
        // Polls for about five seconds. The check passes when any captured URL starts with the
        // prefix, so a URL with more text after the prefix still matches.
        for (int i = 0; i < 50; i++) {
            // Iterating a synchronizedList needs its lock held, because the listener may add to it
            // while the loop runs.
            synchronized (requests) {
                for (String r : requests) {
                    if (r.startsWith(start)) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static javax.microedition.lcdui.ChoiceGroup choice(AlertSettingsList settings, String name) throws Exception {
        // Reflection reads the named ChoiceGroup field straight from the settings list.
        Field field = AlertSettingsList.class.getDeclaredField(name);
        field.setAccessible(true);
        return (javax.microedition.lcdui.ChoiceGroup) field.get(settings);
    }

    private static javax.microedition.lcdui.TextField field(RecommendForm form, String name) throws Exception {
        // Reflection reads the named TextField straight from the recommendation form.
        Field field = RecommendForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return (javax.microedition.lcdui.TextField) field.get(form);
    }

    private static String outbox() throws Exception {
        // Waits about five seconds for the outbox to appear; if it never does, reading it throws
        // instead of returning empty text.
        for (int i = 0; i < 50 && !OUTBOX.exists(); i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(OUTBOX.toPath()), StandardCharsets.UTF_8);
    }
}
