/*
 * Drives the messenger's user interface end to end. The tests run in name order, a_ to g_, and
 * each starts from the screen, conversations and chat history the one before leaves. Setup
 * registers the accounts, builds alice's roster over a raw XMPP connection, and keeps bob's
 * connection open as the far end of every chat. The helpers read the controller's current screen,
 * the contact list's items and a chat's pages, mostly by reflection. Commands are given through
 * onItemCommand as soft keys would give them, and waitFor polls while the network and UI threads
 * catch up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.waitFor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list and chat jobs: IMClientApp started beside IMServerMidlet (both in this JVM's
 * emulator) for the account j10-a, whose roster holds j10-b (online, the other side of the chats,
 * a bare client of the test), j10-c and j10-0 (offline); driven through MessengerController's commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {
    private static final String A = "j10-a", B = "j10-b", C = "j10-c", ZERO = "j10-0", PASSWORD = "secret-j10", DOMAIN = "localhost";
    /**
     * A per-run tag from 0 to 99999 added to message texts, so the endsWith and startsWith checks
     * match this run's messages rather than ones kept from an earlier run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000);
    private static MIDlet server;
    private static MIDlet ui;
    private static XmppClient client;
    private static MessengerController controller;
    private static RawXmpp bob;

    @BeforeClass
    public static void startBothMidlets() throws Exception {
        RawXmpp.registerAll(DOMAIN, PASSWORD, A, B, C, ZERO);
        bob = new RawXmpp(B, DOMAIN, PASSWORD);
        bob.send("<presence><status>bob here</status></presence>");
        try (RawXmpp alice = new RawXmpp(A, DOMAIN, PASSWORD)) {
            // For each contact, alice adds a roster item, waits for the iq result in either quote
            // style, and asks to subscribe. Only bob replies with subscribed.
            for (String user : new String[] {B, C, ZERO}) {
                alice.send("<iq type='set' id='r" + user + "'><query xmlns='jabber:iq:roster'><item jid='" + user + "@"
                        + DOMAIN + "'/></query></iq>");
                alice.readUntil("id='r" + user + "'", "id=\"r" + user + "\"");
                alice.send("<presence type='subscribe' to='" + user + "@" + DOMAIN + "'/>");
            }
            bob.send("<presence type='subscribed' to='" + A + "@" + DOMAIN + "'/>");
            Thread.sleep(500);
        }
        server = MidletRunner.startServer(A, PASSWORD);
        client = MidletRunner.client(server);
        startUi();
    }

    @AfterClass
    public static void stopBothMidlets() throws Exception {
        MidletRunner.stopBoth(ui, server);
        if (bob != null) {
            bob.close();
        }
    }

    private static void startUi() throws Exception {
        ui = MidletRunner.startUi(ui, true);
        controller = MidletRunner.controller(ui);
    }

    @Test
    public void a_contactListShowsThePresenceSortedOnlineFirstThenByNameAndFollowsItsChanges() throws Exception {
        // Waits until the canvas lists all three contacts and bob's status type is 8. The expected
        // order is then bob, then j10-0 before j10-c.
        waitFor(() -> screen() instanceof MainCanvas && contacts().size() == 3 && contacts().get(0).getStatusType() == 8);
        assertEquals(B + "@" + DOMAIN, contacts().get(0).getGlobalId());
        assertEquals("bob here", contacts().get(0).getPresenceText());
        assertEquals(ZERO + "@" + DOMAIN, contacts().get(1).getGlobalId());
        assertEquals(C + "@" + DOMAIN, contacts().get(2).getGlobalId());
        assertEquals(3, contacts().get(2).getStatusType());

        // A status carrying the run tag lets the wait tell this change from the setup presence.
        // Sending the plain status afterwards restores bob's entry for the later tests.
        bob.send("<presence><show>away</show><status>out " + RUN + "</status></presence>");
        waitFor(() -> ("out " + RUN).equals(contacts().get(0).getPresenceText()));
        assertNotEquals(8, contacts().get(0).getStatusType());
        bob.send("<presence><status>bob here</status></presence>");
        waitFor(() -> contacts().get(0).getStatusType() == 8);
    }

    @Test
    public void b_chatSendsAndShowsTheAnswerInTheOpenChat() throws Exception {
        FilterableListForm chat = openChat(B);
        send(chat, "hello bob " + RUN);
        assertTrue(bob.readUntil("</message>").contains("<body>hello bob " + RUN + "</body>"));
        waitFor(() -> history(chat).endsWith("|hello bob " + RUN));
        bob.send("<message to='" + A + "@" + DOMAIN + "' type='chat'><body>hi alice " + RUN + "</body></message>");
        waitFor(() -> history(chat).endsWith("|hello bob " + RUN + "|hi alice " + RUN));
    }

    @Test
    public void c_conversationsSwitchCloseAndReopenWithTheirHistory() throws Exception {
        // openChat casts the current screen to MainCanvas, so command 1 is given on the open chat
        // first and must lead back to the list.
        controller.onItemCommand((short) 1, null, screen());
        FilterableListForm chat = openChat(C);
        assertEquals(2, controller.getConversationCount());
        // With two conversations open, previous returns to bob's chat. Next then steps through C's
        // chat and on to the main canvas, so the list counts as one stop in the cycle.
        controller.previousConversation();
        assertSame(chat, screen());
        assertEquals(B + "@" + DOMAIN, chat.getModel().getDataSource().getAccount());
        assertTrue(history(chat).endsWith("|hi alice " + RUN));
        controller.nextConversation();
        assertEquals(C + "@" + DOMAIN, chat.getModel().getDataSource().getAccount());
        controller.nextConversation();
        assertTrue(screen() instanceof MainCanvas);

        // From the canvas, next wraps to the first conversation. Command 38 on it leaves one
        // conversation and shows the list again.
        controller.nextConversation();
        FilterableListForm first = (FilterableListForm) screen();
        assertEquals(B + "@" + DOMAIN, first.getModel().getDataSource().getAccount());
        controller.onItemCommand((short) 38, null, first);
        assertEquals(1, controller.getConversationCount());
        assertTrue(screen() instanceof MainCanvas);
        assertTrue(history(openChat(B)).endsWith("|hello bob " + RUN + "|hi alice " + RUN));
        assertEquals(2, controller.getConversationCount());
    }

    /** The empty text goes out as it is: an empty body, and an empty entry in the history. */
    @Test
    public void d_emptyMessageIsSentAsItIs() throws Exception {
        FilterableListForm chat = (FilterableListForm) screen();
        send(chat, "");
        assertTrue(bob.readUntil("</message>").contains("<body/>"));
        waitFor(() -> history(chat).endsWith("|hi alice " + RUN + "|"));
    }

    @Test
    public void e_messageWhileTheUiIsClosedLaunchesItIntoTheChat() throws Exception {
        // ui is cleared so startUi builds a new MIDlet. The argument file is deleted so that its
        // reappearance proves the server MIDlet wrote it for bob's message.
        MidletRunner.stop(ui);
        ui = null;
        File args = new File(System.getProperty("bgutils.args"));
        args.delete();
        bob.send("<message to='" + A + "@" + DOMAIN + "' type='chat'><body>are you there " + RUN + "</body></message>");
        waitFor(() -> args.exists() && args.length() > 0);
        Contact2 contact = XmppClient.getContactStore(client).findContact(B + "@" + DOMAIN);
        assertEquals("chat " + contact.getUid(), new String(Files.readAllBytes(args.toPath()), "UTF-8"));
        // The indicator state is private, so reflection reads the tracker's indicator and its
        // active flag.
        Field tracker = XmppClient.class.getDeclaredField("messageIndicator");
        tracker.setAccessible(true);
        Object indicator = field(tracker.get(client), "indicator");
        assertEquals(Boolean.TRUE, field(indicator, "active"));

        // The new UI reads that argument and opens bob's chat directly, with the new message last.
        startUi();
        waitFor(() -> screen() instanceof FilterableListForm);
        FilterableListForm chat = (FilterableListForm) screen();
        assertEquals(B + "@" + DOMAIN, chat.getModel().getDataSource().getAccount());
        assertTrue(history(chat).endsWith("|are you there " + RUN));
    }

    /** A chat opens on its last 12 entries; Up past the oldest one shown brings the earlier ones. */
    @Test
    public void f_upPastTheOldestEntryShownLoadsTheEarlierOnes() throws Exception {
        FilterableListForm chat = (FilterableListForm) screen();
        // Ten more messages, each waited for, bring the chat to 14 entries: 2 from b_, the empty
        // one from d_, 1 from e_ and these 10. A reopened chat shows 12, which hides the first
        // two, hello bob and hi alice.
        for (int i = 1; i <= 10; i++) {
            String text = "more " + i;
            bob.send("<message to='" + A + "@" + DOMAIN + "' type='chat'><body>" + text + "</body></message>");
            waitFor(() -> history(chat).endsWith("|" + text));
        }
        MidletRunner.stop(ui);
        startUi();
        waitFor(() -> screen() instanceof MainCanvas && contacts().size() == 3);
        FilterableListForm reopened = openChat(B);
        ConversationItem list = (ConversationItem) field(reopened, "itemList");
        // At most 500 Up traversals, stopping as soon as traverse returns false, so the loop is
        // bounded.
        for (int i = 0; i < 500 && list.traverse(Canvas.UP, 0, 0, new int[4]); i++) {
        }
        assertTrue(history(reopened), history(reopened).startsWith("|hello bob " + RUN + "|"));
    }

    @Test
    public void g_contactInfoLaunchShowsTheContactsDetails() throws Exception {
        // The uid is read while the store is reachable, then written after a "contact_info "
        // prefix to the argument file that the next UI reads on start.
        long uid = XmppClient.getContactStore(client).findContact(B + "@" + DOMAIN).getUid();
        MidletRunner.stop(ui);
        Files.write(new File(System.getProperty("bgutils.args")).toPath(), ("contact_info " + uid).getBytes("UTF-8"));
        startUi();
        assertEquals(B + "@" + DOMAIN, ((ContactDetailForm) waitFor(ContactDetailForm.class)).contact.getGlobalId());
    }

    /**
     * Only fields declared on the object's own class are found; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Displayable screen() {
        return MidletRunner.screen(controller);
    }

    @SuppressWarnings("unchecked")
    private static Vector<Contact2> contacts() throws Exception {
        return (Vector<Contact2>) field(screen(), "items");
    }

    private static FilterableListForm openChat(String user) throws Exception {
        MainCanvas canvas = (MainCanvas) screen();
        // Selects the contact whose full ID is user@localhost. Command 4 then has to leave a chat
        // form as the current screen.
        for (Contact2 contact : contacts()) {
            if (contact.getGlobalId().equals(user + "@" + DOMAIN)) {
                canvas.selectItem(contact);
            }
        }
        controller.onItemCommand((short) 4, null, canvas);
        return (FilterableListForm) screen();
    }

    /** Types the text into the chat's field and gives the send command (12). */
    private static void send(FilterableListForm chat, String text) throws Exception {
        ((TextField) field(chat, "filterField")).setString(text);
        controller.onItemCommand((short) 12, null, chat);
    }

    private static String history(FilterableListForm chat) {
        // Joins every page's text, each preceded by '|'. For example, entries "a" and "b" give
        // "|a|b".
        StringBuilder text = new StringBuilder();
        ResultPager pages = chat.getModel();
        for (int i = 0; i < pages.size(); i++) {
            text.append('|').append(pages.getPage(i).getMessage().getText());
        }
        return text.toString();
    }
}
