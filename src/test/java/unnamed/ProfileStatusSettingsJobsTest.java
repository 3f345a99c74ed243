/*
 * Drives the client MIDlet's screens through its controller, beside the server MIDlet in the same
 * emulator. It checks the outcome from PAL's raw XMPP connection or from the stored account
 * settings. signIn registers ME and PAL, makes them mutual contacts, wipes the emulator file tree,
 * starts both MIDlets and signs ME in. The static MIDlets, controller and PAL connection are
 * shared by every test. Tests run in name order, so a test that restarts a MIDlet replaces app and
 * controller for those after it. Screens are reached by sending command codes to the controller
 * and awaiting the next screen type with waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.deleteTree;
import static unnamed.MidletRunner.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 12's jobs from IMClientApp's start beside IMServerMidlet (both in this JVM's emulator) against
 * the servers of bin/services.sh: the own profile, its avatar, the own status and its text history,
 * the settings across a restart of both MIDlets, alert tones picked from the tone folder.
 * ME is signed in through the user interface, PAL is its contact (RawXmpp).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileStatusSettingsJobsTest {
    /**
     * The background MIDlet, replaced each time startServer runs.
     */
    private static MIDlet server;
    /**
     * The XmppClient that MidletRunner finds in the server MIDlet; the restart test takes its
     * session to close it by hand.
     */
    private static XmppClient client;
    /**
     * The user-interface MIDlet; the request test and the restart test both replace it.
     */
    private static MIDlet app;
    /**
     * Every test drives the screens through this controller, so it must be fetched again whenever
     * app is replaced.
     */
    private static MessengerController controller;
    /** Accounts of this run: a contact's subscription is made anew each time. */
    private static final String ME = "j12me" + System.currentTimeMillis() % 1000000;
    /**
     * Each name ends in the clock's milliseconds modulo one million; for example, 1700000123456 ms
     * gives j12pal123456, and 42 ms past gives the shorter j12pal42.
     */
    private static final String PAL = "j12pal" + System.currentTimeMillis() % 1000000;
    /**
     * PAL's connection stays open across all tests so that presence() and vcard() can read what
     * the server sends PAL; stop closes it.
     */
    private static RawXmpp pal;
    /**
     * Gives each vCard query a distinct id (v1, v2, ...) so vcard() can skip earlier answers still
     * in the buffer.
     */
    private static int vcardRequests;

    @BeforeClass
    public static void signIn() throws Exception {
        TestDevice.start();
        // Registration leaves an existing account as it is, so a repeated name does not fail here.
        RawXmpp.register(ME, "localhost", ME);
        RawXmpp.register(PAL, "localhost", PAL);
        // the contact is a bare client: one SessionManager in a JVM, as on the phone
        try (RawXmpp me = new RawXmpp(ME, "localhost", ME)) {
            pal = new RawXmpp(PAL, "localhost", PAL);
            // ME is available before the request goes out; readUntil then blocks, each read
            // limited to RawXmpp's 10 s socket timeout, until the request reaches ME.
            me.send("<presence/>");
            pal.send("<presence/><presence to='" + ME + "@localhost' type='subscribe'/>");
            me.readUntil("type='subscribe'");
            me.send("<presence to='" + PAL + "@localhost' type='subscribed'/><presence to='" + PAL + "@localhost' type='subscribe'/>");
            // PAL approves only after ME's own subscribe request has arrived.
            pal.readUntil("type='subscribe'");
            pal.send("<presence to='" + ME + "@localhost' type='subscribed'/>");
        }

        // Removes files and settings stored by earlier runs, so the tone copy and the stored
        // settings start from nothing.
        deleteTree(new File("target/emulator-fs"));
        // The server must be up first; the user interface starts beside it and signs in afterward.
        startServer();
        start();
        MidletRunner.signIn(controller, ME, ME);
    }

    private static void startServer() throws Exception {
        // Clears AccountStore's static instance by reflection, so the server started next does not
        // reuse the one left by a server stopped earlier in this JVM.
        Field instance = AccountStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = MidletRunner.start("com.nokia.mid.appl.yukon.bgserver.IMServerMidlet", new HashMap<String, String>());
        client = MidletRunner.client(server);
    }

    /** Starts the user interface beside the server MIDlet, which a plain start would destroy. */
    private static void start() throws Exception {
        MIDletBridge.setCurrentMIDlet(null);
        app = MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp", new HashMap<String, String>());
        // Polls every 100 ms, up to 300 times (about 30 s), until the app exposes its controller;
        // if it never does, controller stays null.
        for (int i = 0; i < 300 && (controller = MidletRunner.controller(app)) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (app != null) {
            // The user interface is stopped before the server it runs beside.
            MidletRunner.stop(app);
        }
        if (server != null) {
            MidletRunner.stop(server);
        }
        pal.close();
    }

    @Test
    public void alertTonesChosenFromTheToneFolderAreKept() throws Exception {
        // The folder lies under the emulator root that signIn wiped, so mkdirs recreates it and
        // the copy below cannot meet an existing ding.mp3.
        File tones = new File("target/emulator-fs/.microemulator/filesystem/C:/j12tones");
        tones.mkdirs();
        Files.copy(getClass().getResourceAsStream("/sound_msg0.mp3"), new File(tones, "ding.mp3").toPath());
        // The file list offers the tone folder named by this property.
        System.setProperty("fileconn.dir.tones", "file:///C:/j12tones/");
        Form alerts = openAlerts();
        // Rows 3 and 5 of the form are the two tone popups (row += 2); both get the same file.
        for (int row = 3; row <= 5; row += 2) {
            // "Other tone..." in the popup
            ((ChoiceGroup) alerts.get(row)).setSelectedIndex(1, true);
            // setSelectedIndex alone does not notify the form; this call makes its listener react
            // as to a user's pick, which opens the file list.
            alerts.get(row).notifyStateChanged();
            CommandForm files = (CommandForm) waitFor(CommandForm.class);
            // entry() fails the test if the folder is not listed; the command sent next enters the
            // folder.
            SortableForm.setSelectedItem(files, entry(files, "j12tones/"));
            controller.onItemCommand((short) 57, null, files);
            // Picking the file returns to the alerts form, which is awaited before the next row is
            // changed.
            SortableForm.setSelectedItem(files, entry(files, "ding.mp3"));
            controller.onItemCommand((short) 62, null, files);
            waitFor(() -> ScreenManager.getInstance().peek() == alerts);
        }
        // Saves and leaves the settings; reopening then shows whether both popups kept the chosen
        // file.
        controller.onItemCommand((short) 78, null, alerts);
        controller.onItemCommand((short) 1, null, waitFor(AlertSettingsList.class));
        Form again = openAlerts();
        for (int row = 3; row <= 5; row += 2) {
            ChoiceGroup tone = (ChoiceGroup) again.get(row);
            assertEquals("ding.mp3", tone.getString(tone.getSelectedIndex()));
        }
        // The account stores the full URL, built from the folder property plus the file name.
        assertEquals("file:///C:/j12tones/ding.mp3", controller.session.getCurrentAccount().getOnlineSoundFile());
        controller.onItemCommand((short) 78, null, again);
        controller.onItemCommand((short) 1, null, waitFor(AlertSettingsList.class));
    }

    /**
     * Needs the main canvas on screen. It selects the settings list's third entry (index 2) and
     * returns the form that the following command shows.
     */
    private static Form openAlerts() throws Exception {
        controller.onItemCommand((short) 29, null, waitFor(MainCanvas.class));
        AlertSettingsList settings = (AlertSettingsList) waitFor(AlertSettingsList.class);
        settings.setSelectedIndex(2, true);
        controller.onItemCommand((short) 56, null, settings);
        return (Form) waitFor(Form.class);
    }

    @Test
    public void requestsWaitingAtAStartAreAllAskedAfterThePasswordQuestion() throws Exception {
        // Only the user interface stops and the server keeps running, so the requests sent next
        // arrive while no screen can show them.
        MidletRunner.stop(app);
        // Named after ME, so each run registers fresh requesters.
        String[] asking = {"j12ask" + ME, "j12ask2" + ME};
        for (String name : asking) {
            RawXmpp.register(name, "localhost", name);
            try (RawXmpp other = new RawXmpp(name, "localhost", name)) {
                other.send("<presence to='" + ME + "@localhost' type='subscribe'/>");
                // Gives the server time to take the request before this connection closes.
                Thread.sleep(500);
            }
        }
        // a password reset left unfinished: the start asks about it first, "No" goes on to the contact list
        SettingsStore.instance.setToken(ME);
        app = MidletRunner.startUi(app, false);
        // The restarted app brings a new controller, which the tests after this one use.
        controller = MidletRunner.controller(app);
        // answer waits for each exact text, so the alerts must come in this order: the password
        // question first, then one per requester as sent.
        answer(LocalStrings.getLocalized(233), (short) 74);
        for (String name : asking) {
            answer(LocalStrings.getLocalized(17, new String[] {name + "@localhost"}), (short) 42);
        }
        waitFor(MainCanvas.class);
    }

    /** Waits for the alert with the text on the display, then picks its command (as its key would). */
    private static void answer(String text, short code) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 s), until the current screen is an Alert
        // with exactly this text.
        Displayable shown = null;
        for (int i = 0; i < 100 && !(shown instanceof Alert && text.equals(((Alert) shown).getString())); i++) {
            Thread.sleep(100);
            shown = Display.getDisplay(app).getCurrent();
        }
        // On timeout the failure shows the alert's text, or the displayable itself if the screen
        // is not an Alert.
        assertEquals(text, shown instanceof Alert ? ((Alert) shown).getString() : shown);
        Thread.sleep(300);
        // Goes through ScreenManager's commandAction with a command built from the code, rather
        // than through controller.onItemCommand as the other steps do.
        ScreenManager.getInstance().commandAction(ScreenManager.createCommand(code), shown);
    }

    @Test
    public void settingsAreKeptAndInForceAfterARestart() throws Exception {
        Form alerts = openAlerts();
        ((ChoiceGroup) alerts.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) alerts.get(3)).setSelectedIndex(2, true);
        ((Gauge) alerts.get(4)).setValue(8);
        // Saves the choices and the gauge value 8, then returns to the main canvas before the
        // restart.
        controller.onItemCommand((short) 78, null, alerts);
        controller.onItemCommand((short) 1, null, waitFor(AlertSettingsList.class));
        waitFor(MainCanvas.class);

        // a restart of both MIDlets on a roaming network: the server asks the user interface first (roam_q)
        File phone = new File(System.getProperty("localmsg.dir"), "phone.properties");
        // The phone file and the mnc property together make the network read as roaming; finally
        // undoes both.
        Files.write(phone.toPath(), "network_status=Roam\n".getBytes("UTF-8"));
        System.setProperty("com.nokia.mid.mnc", "05");
        try {
            // Waits up to 5 s until the client itself reports roaming, before the restart relies
            // on it.
            for (int i = 0; i < 50 && !XmppClient.isRoamingNetwork(null); i++) {
                Thread.sleep(100);
            }
            // The launch file is deleted now and awaited after the server restart (up to 10 s)
            // before the user interface starts.
            File launch = new File(System.getProperty("bgutils.args"));
            launch.delete();
            // Taken before the stops, because startServer replaces client.
            XmppSession session = XmppClient.getSession(client);
            MidletRunner.stop(app);
            MidletRunner.stop(server);
            // on the phone the VM ends with the MIDlets and the socket with it; here the old session is closed
            session.setListener(null);
            session.disconnect();
            startServer();
            for (int i = 0; i < 100 && !launch.exists(); i++) {
                Thread.sleep(100);
            }
            // start() replaces app and controller; the checks below read the restarted ones, with
            // settings loaded anew from storage.
            start();
            waitFor(MainCanvas.class);
            AccountSettings account = controller.session.getCurrentAccount();
            assertTrue(account.isAskWhenRoaming());
            assertNull(account.getMessageSoundFile());
            assertEquals(8, account.getMessageSoundVolume());
            // The status is 0 before the roaming question is answered; afterwards the test waits
            // up to about 30 s for 2.
            assertEquals(0, controller.session.getConnStatus());

            // Polls up to about 10 s until the question appears as an Alert.
            Displayable question = Display.getDisplay(app).getCurrent();
            for (int i = 0; i < 100 && !(question instanceof Alert); i++) {
                Thread.sleep(100);
                question = Display.getDisplay(app).getCurrent();
            }
            assertEquals(LocalStrings.getLocalized(178), ((Alert) question).getString());
            controller.onItemCommand((short) 91, null, question);
            for (int i = 0; i < 300 && controller.session.getConnStatus() != 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, controller.session.getConnStatus());
        } finally {
            // Runs even when an assert fails, so no later test starts on a roaming network.
            phone.delete();
            System.clearProperty("com.nokia.mid.mnc");
        }
    }

    @Test
    public void statusAndTextReachTheContactAndTheTextIsOfferedAgain() throws Exception {
        controller.onItemCommand((short) 22, null, waitFor(MainCanvas.class));
        AccountEditForm status = (AccountEditForm) waitFor(AccountEditForm.class);
        ChoiceGroup choice = (ChoiceGroup) item(status, ChoiceGroup.class);
        // Picks the choice group's last entry; PAL must then see <show>chat</show> in the same
        // stanza.
        choice.setSelectedIndex(choice.size() - 1, true);
        ((TextField) item(status, TextField.class)).setString("j12 at lunch");
        controller.onItemCommand((short) 21, null, status);
        // presence() returns only the stanza holding this text, so the checks below cannot match
        // an older presence.
        String sent = presence("<status>j12 at lunch</status>");
        // The trailing slash matches ME's full JID with any resource.
        assertTrue(sent.contains("from='" + ME + "@localhost/"));
        assertTrue(sent, sent.contains("<show>chat</show>"));

        controller.onItemCommand((short) 22, null, waitFor(MainCanvas.class));
        status = (AccountEditForm) waitFor(AccountEditForm.class);
        ((TextField) item(status, TextField.class)).setString("");
        // With the text field emptied, this command opens the list of earlier texts, whose first
        // entry must be the text just sent.
        controller.onItemCommand((short) 20, null, status);
        StringListScreen texts = (StringListScreen) waitFor(StringListScreen.class);
        assertEquals("j12 at lunch", texts.getString(0));
        texts.setSelectedIndex(0, true);
        controller.onItemCommand((short) 23, null, texts);
        waitFor(AccountEditForm.class);
        // The chosen text is written back into the same form object still held in status.
        assertEquals("j12 at lunch", ((TextField) item(status, TextField.class)).getString());
        controller.onItemCommand((short) 1, null, status);
    }

    @Test
    public void profileEditReachesTheContactsCopyOfTheVCard() throws Exception {
        ProfileEditForm profile = openProfile();
        // The form shows the bare user name, without the domain.
        assertEquals(ME, profile.userIdItem.getText());
        profile.nicknameField.setString("Jay Twelve");
        profile.firstNameField.setString("Jay");
        profile.cityField.setString("Espoo");
        // After the save, vcard() asks the server for ME's vCard as PAL, so the check runs on the
        // server's copy, not the client's.
        controller.onItemCommand((short) 85, null, profile);
        waitFor(MainCanvas.class);
        String vcard = vcard();
        // Each assert prints the whole vCard on failure.
        assertTrue(vcard, vcard.contains("<NICKNAME>Jay Twelve</NICKNAME>"));
        assertTrue(vcard, vcard.contains("<GIVEN>Jay</GIVEN>"));
        assertTrue(vcard, vcard.contains("<LOCALITY>Espoo</LOCALITY>"));
    }

    @Test
    public void avatarPickedFromFilesIsPublishedScaledAndCleared() throws Exception {
        // The link below makes this $HOME folder visible under target's emulator root as well,
        // where the file list looks.
        File pictures = new File(System.getenv("HOME"), ".microemulator/filesystem/C:/j12pics");
        pictures.mkdirs();
        // A 300×200 picture; scaled with its 3:2 shape kept, it becomes 96×64, the size in the
        // expected file name.
        BufferedImage face = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(face, "png", new File(pictures, "face.png"));
        // the phone's image service (bin/services.sh) reads the files under $HOME's emulator root
        File link = new File("target/emulator-fs/.microemulator/filesystem/C:/j12pics").getAbsoluteFile();
        // Created only when absent, since createSymbolicLink fails on an existing path.
        if (!link.exists()) {
            Files.createSymbolicLink(link.toPath(), pictures.toPath());
        }
        System.setProperty("fileconn.dir.photos", "file:///C:/j12pics/");

        ProfileEditForm profile = openProfile();
        CommandForm files = openGalleryFolder(profile, "j12pics/");
        SortableForm.setSelectedItem(files, entry(files, "face.png"));
        controller.onItemCommand((short) 62, null, files);
        waitFor(ProfileEditForm.class);
        // photoPath names the scaled copy that was made when the file was picked.
        assertTrue(profile.photoPath, profile.photoPath.endsWith("face_96x64.png"));
        controller.onItemCommand((short) 85, null, profile);
        waitFor(MainCanvas.class);
        // The stanza must end in 40 hex digits right before </photo>, the hash sent with the
        // presence.
        String presence = presence("</photo>");
        assertTrue(presence, presence.matches("(?s).*<photo>[0-9a-f]{40}$"));
        String vcard = vcard();
        assertTrue(vcard, vcard.contains("<TYPE>image/png</TYPE>"));
        assertTrue(vcard, vcard.contains("<BINVAL>"));

        profile = openProfile();
        // reopened, the vCard's photo reaches the profile: its hash, and the avatar is kept
        assertEquals(presence.substring(presence.length() - 40), profile.profile.avatarHash);
        assertTrue(profile.contact.getAvatarImage() != null);
        // Chooses the image source list's third entry (index 2); after the save, the vCard must
        // carry no photo.
        controller.onItemCommand((short) 50, null, profile);
        ImageSourceList source = (ImageSourceList) waitFor(ImageSourceList.class);
        source.setSelectedIndex(2, true);
        controller.onItemCommand((short) 87, null, source);
        waitFor(ProfileEditForm.class);
        controller.onItemCommand((short) 85, null, profile);
        waitFor(MainCanvas.class);
        vcard = vcard();
        assertFalse(vcard, vcard.contains("<PHOTO>"));
    }

    @Test
    public void avatarFolderGoneWhenOpenedLeavesTheFileListWorking() throws Exception {
        // The folder exists while the list is built, then is deleted between its selection and the
        // command that enters it.
        File gone = new File("target/emulator-fs/.microemulator/filesystem/C:/j12folders/gone");
        gone.mkdirs();
        System.setProperty("fileconn.dir.photos", "file:///C:/j12folders/");
        CommandForm files = openGalleryFolder(openProfile(), "j12folders/");
        SortableForm.setSelectedItem(files, entry(files, "gone/"));
        gone.delete();
        controller.onItemCommand((short) 57, null, files);
        // Back twice: up to the folder, then to the gallery's folders
        controller.onItemCommand((short) 58, null, files);
        controller.onItemCommand((short) 58, null, files);
        // entry() asserts that the gallery's folder list is shown again and still lists
        // j12folders/.
        entry(files, "j12folders/");
        // Closing the list and then the profile form returns to the main canvas.
        controller.onItemCommand((short) 1, null, files);
        controller.onItemCommand((short) 1, null, waitFor(ProfileEditForm.class));
        waitFor(MainCanvas.class);
    }

    /** My profile's photo: Change, Gallery, then the folder given; the list of its files. */
    private static CommandForm openGalleryFolder(ProfileEditForm profile, String folder) throws Exception {
        // Expects the profile form on screen. It takes the first image source (index 0), enters
        // the named folder and returns the same CommandForm, now listing that folder.
        controller.onItemCommand((short) 50, null, profile);
        ImageSourceList source = (ImageSourceList) waitFor(ImageSourceList.class);
        source.setSelectedIndex(0, true);
        controller.onItemCommand((short) 87, null, source);
        CommandForm files = (CommandForm) waitFor(CommandForm.class);
        SortableForm.setSelectedItem(files, entry(files, folder));
        controller.onItemCommand((short) 57, null, files);
        return files;
    }

    private static ProfileEditForm openProfile() throws Exception {
        // Requires the main canvas on screen; the profile form follows.
        controller.onItemCommand((short) 36, null, waitFor(MainCanvas.class));
        return (ProfileEditForm) waitFor(ProfileEditForm.class);
    }

    /**
     * Returns the first EntryItem whose file path ends with pathEnd; folders are matched with
     * their trailing slash, as in "j12pics/".
     */
    private static MarkableListItem entry(Form files, String pathEnd) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) instanceof EntryItem && ((EntryItem) files.get(i)).getFile().getPath().endsWith(pathEnd)) {
                return (MarkableListItem) files.get(i);
            }
        }
        // A missing entry fails the test, and the message names the list's title.
        throw new AssertionError("no " + pathEnd + " in " + files.getTitle());
    }

    /** The presence stanza the contact receives next that holds the text, up to it. */
    private static String presence(String text) throws Exception {
        // readUntil returns everything buffered, so the stanza is sliced from the last "<presence"
        // before the text up to the text's start. For example, "<presence a/><presence
        // from='m'><show>chat</show><status>t" with text "<status>t" gives "<presence
        // from='m'><show>chat</show>".
        String read = pal.readUntil(text);
        int end = read.indexOf(text);
        return read.substring(read.lastIndexOf("<presence", end), end);
    }

    /** The contact's copy of ME's vCard, as the server answers it. */
    private static String vcard() throws Exception {
        // The answer is cut from the last occurrence of this id, dropping other stanzas read with
        // it.
        String id = "v" + ++vcardRequests;
        pal.send("<iq type='get' to='" + ME + "@localhost' id='" + id + "'><vCard xmlns='vcard-temp'/></iq>");
        // Stops at the closing vCard tag, or at an empty vCard element when ME has none.
        String text = pal.readUntil("</vCard>", "vcard-temp'/>");
        return text.substring(text.lastIndexOf("id='" + id + "'"));
    }

    /**
     * Returns the form's first item of the type; if there is none, the test fails with the form's
     * title.
     */
    private static Item item(Form form, Class type) {
        for (int i = 0; i < form.size(); i++) {
            if (type.isInstance(form.get(i))) {
                return form.get(i);
            }
        }
        throw new AssertionError("no " + type.getName() + " in " + form.getTitle());
    }

}
