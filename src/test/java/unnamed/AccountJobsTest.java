/*
 * Drives the messenger client MIDlet through account jobs that must run in name order, since each
 * test picks up the account, client and server process the test before it left behind. Static
 * state links the tests: the server MIDlet process, the running client MIDlet and its controller,
 * which startClient refreshes after every start. Tests press commands through
 * controller.onItemCommand and then poll, for up to about 30 seconds, for screens, form titles,
 * alerts or the online state. Helpers read the account service's store and outbox files to learn
 * captcha texts and recovery codes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletRunner.alertTexts;
import static unnamed.MidletRunner.deleteTree;
import static unnamed.MidletRunner.waitFor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 13's jobs from IMClientApp's start, beside IMServerMidlet (in an emulator of its own), against
 * Prosody and the account service stand-in of bin/services.sh: one account registered through the wizard
 * is signed in and out, has its password changed and recovered, and is replaced by another account.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Gives each run its own account name: "j13" plus the current milliseconds modulo 1,000,000 in
     * base 36, which is at most four more characters. For example, 123456 becomes "2n9c", giving
     * "j132n9c".
     */
    private static final String NAME = "j13" + Long.toString(System.currentTimeMillis() % 1000000, 36);
    /**
     * startClient writes launch arguments into this file, and the server process is pointed at it
     * through bgutils.args.
     */
    private static final File LAUNCH = new File("target/emulator-fs/launch-args.txt");

    /**
     * Separate JVM running the server MIDlet; b_ replaces it and stopAll destroys it.
     */
    private static Process server;
    /**
     * Client MIDlet now running, read out of the controller's private field; stopClient sets it
     * back to null.
     */
    private static MIDlet app;
    /**
     * Controller of the newest client start; every test sends its commands through it.
     */
    private static MessengerController controller;

    @BeforeClass
    public static void prepare() throws Exception {
        // Clears the emulator file tree from an earlier run, which holds launch-args.txt, before
        // the emulator is prepared and the server is started.
        deleteTree(new File("target/emulator-fs"));
        MidletRunner.prepare();
        startServer();
    }

    /** Starts IMServerMidlet in an emulator of its own, on the same file system and local messages. */
    private static void startServer() throws Exception {
        // Class path for the server JVM: compiled classes first, then the dependency path kept in
        // target/classpath.txt, trimmed of its trailing newline.
        String cp = "target/classes" + File.pathSeparator
                + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
        // Hands on this JVM's home, private file-connection directory, local-message directory and
        // trust store, so both emulators share files and messages and trust the same certificates.
        // The headless emulator then runs the server MIDlet with the test's JAD properties.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", cp, "-Duser.home=" + System.getProperty("user.home"),
                "-Dfileconn.dir.private=" + System.getProperty("fileconn.dir.private"),
                "-Dbgutils.args=" + LAUNCH.getAbsolutePath(), "-Dlocalmsg.dir=" + System.getProperty("localmsg.dir"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "org.microemu.app.Headless", "--usesystemclassloader",
                "--propertiesjad", MidletRunner.JAD, "com.nokia.mid.appl.yukon.bgserver.IMServerMidlet");
        // Server output and errors both go to target/j13-server.log; the Process is kept so it can
        // be stopped or restarted.
        server = pb.redirectErrorStream(true).redirectOutput(new File("target/j13-server.log")).start();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Stops the client first, then the server process.
        stopClient();
        server.destroy();
    }

    @Test
    public void a_registerFromWelcomeRefusesBadInputAndReachesTheContactList() throws Exception {
        // First start has no launch arguments. Applying command 5 to welcome item 1 opens a form
        // whose title carries the step, from 2/5 up to 5/5.
        startClient(null);
        WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(1));
        controller.onItemCommand((short) 5, null, welcome);
        Form form = (Form) waitFor(FormView.class);

        // Each refused value must raise its own alert before the next try: "ab" and "a b" give
        // different alerts, and only NAME moves the title on to 2/5.
        next(form, "ab");
        awaitAlert(85);
        next(form, "a b");
        awaitAlert(75);
        next(form, NAME);
        awaitTitle(form, "2/5");
        // A password pair that differs is refused with alert 81; e_ and g_ expect the same alert
        // for the same mistake.
        next(form, "secret13", "secret31");
        awaitAlert(81);
        next(form, "secret13", "secret13");
        awaitTitle(form, "3/5");
        // Picks the third option in every choice group on step 3 before typing the answer. g_
        // later gives "blue sky" to recover the password.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(2, true);
            }
        }
        next(form, "blue sky");
        awaitTitle(form, "4/5");
        // Snapshot of the service store taken before step 4 is sent, so captchaText can pick out
        // the captcha made for step 5 as a key not seen here.
        Properties before = store();
        next(form, "+358401234567", NAME + "@example.org");
        awaitTitle(form, "5/5");
        next(form, captchaText(before));
        // The captcha answer leads to a text reader screen that takes command 40. After alert 240,
        // command 44 must bring up the contact list with the account online.
        controller.onItemCommand((short) 40, null, waitFor(TextReaderCanvas.class));
        awaitAlert(240);
        controller.onItemCommand((short) 44, null, null);
        waitFor(MainCanvas.class);
        awaitOnline(true);
        // The signed-in account is the one just registered, and the later tests rely on it.
        assertEquals(NAME, controller.session.getCurrentAccount().getJid());
    }

    @Test
    public void b_nextStartSignsInTheStoredAccountByItself() throws Exception {
        // Restarts both processes, waiting for the old server to exit, then starts the client with
        // no arguments. It must reach the contact list and come online without any form being
        // filled.
        stopClient();
        server.destroy();
        server.waitFor();
        startServer();
        startClient(null);
        waitFor(MainCanvas.class);
        awaitOnline(true);
        assertEquals(NAME, controller.session.getCurrentAccount().getJid());
    }

    @Test
    public void c_signOutSignInAndCancelWhileConnecting() throws Exception {
        // After command 6 the client must be offline, and after command 26 online again.
        controller.onItemCommand((short) 6, null, null);
        awaitOnline(false);
        controller.onItemCommand((short) 26, null, null);
        awaitOnline(true);

        controller.onItemCommand((short) 6, null, null);
        awaitOnline(false);
        // Freezes the XMPP server's process, found through its pid file, with SIGSTOP so the next
        // sign-in cannot finish. The finally block sends SIGCONT even if a step throws, or every
        // later test would meet a frozen server.
        String prosody = new String(Files.readAllBytes(new File("target/prosody/prosody.pid").toPath())).trim();
        signal("STOP", prosody);
        try {
            controller.onItemCommand((short) 26, null, null);
            // Polls up to 30 s for connection status 1, then sends command 17 whether or not that
            // status came.
            for (int i = 0; i < 300 && controller.session.getConnStatus() != 1; i++) {
                Thread.sleep(100);
            }
            controller.onItemCommand((short) 17, null, null);
        } finally {
            signal("CONT", prosody);
        }
        // Gives a late connection three seconds to appear; the client must still be offline with
        // status 0.
        Thread.sleep(3000);
        assertFalse(controller.isOnline());
        assertEquals(0, controller.session.getConnStatus());
    }

    @Test
    public void d_wrongStoredPasswordIsClearedAndAskedFor() throws Exception {
        // A second account client writes a wrong password into the stored account. The next
        // sign-in must fail with alert 80 and clear it, which shows as length -1.
        AccountManager accounts = Registry.createAccountClient(null);
        accounts.setPassword("wrong13");
        controller.onItemCommand((short) 26, null, null);
        awaitAlert(80);
        assertEquals(-1, accounts.getPasswordLength());
        // Stops this client before signing in again. The null user leaves the form's user field as
        // it is shown.
        accounts.stop();

        controller.onItemCommand((short) 72, null, null);
        signIn((LoginForm) waitFor(LoginForm.class), null, "secret13");
        assertEquals(NAME, controller.session.getCurrentAccount().getJid());
    }

    @Test
    public void e_changePassword() throws Exception {
        controller.onItemCommand((short) 68, null, null);
        RegistrationForm form = (RegistrationForm) waitFor(RegistrationForm.class);
        // A confirmation that differs from the new password must raise alert 81 and empty the
        // confirmation field. Matching values then give alert 163.
        form.currentPasswordField.setString("secret13");
        form.passwordField.setString("secret14");
        form.confirmField.setString("secret41");
        controller.onItemCommand((short) 69, null, form);
        awaitAlert(81);
        assertEquals("", form.confirmField.getString());
        form.passwordField.setString("secret14");
        form.confirmField.setString("secret14");
        controller.onItemCommand((short) 69, null, form);
        awaitAlert(163);
        // Proves the new password both on a direct XMPP connection to localhost and in the stored
        // account.
        new RawXmpp(NAME, "localhost", "secret14").close();
        AccountManager accounts = Registry.createAccountClient(null);
        assertEquals("secret14", accounts.getPassword());
        accounts.stop();
    }

    @Test
    public void f_changeAccountFromItsLaunchDeletesTheStoredAccount() throws Exception {
        // Starts with the change_account argument. After alert 50, command 8 must lead to the
        // welcome form with no stored account and no accounts.dat file left.
        stopClient();
        startClient("change_account");
        awaitAlert(50);
        controller.onItemCommand((short) 8, null, null);
        WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        AccountManager accounts = Registry.createAccountClient(null);
        assertNull(accounts.getAccount());
        accounts.stop();
        assertFalse(new File(System.getProperty("user.home"), ".microemulator/filesystem/C:/private/accounts.dat").exists());

        // Registering NAME again is refused with alert 60, since a_ already registered it.
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(1));
        controller.onItemCommand((short) 5, null, welcome);
        Form form = (Form) waitFor(FormView.class);
        next(form, NAME);
        awaitAlert(60);

        // Command 39 returns to the welcome form, and its item 2 opens the sign-in form, used here
        // with the account alice.
        controller.onItemCommand((short) 39, null, null);
        welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(2));
        controller.onItemCommand((short) 5, null, welcome);
        submit((LoginForm) waitFor(LoginForm.class), "alice", "alice");
        // This sign-in closes the interface by itself, so the client is started again and must
        // come online as alice.
        awaitClosed();
        startClient(null);
        waitFor(MainCanvas.class);
        awaitOnline(true);
        assertEquals("alice", controller.session.getCurrentAccount().getJid());
    }

    @Test
    public void g_recoverPasswordThroughTheQuestion() throws Exception {
        // Command 7 with alert 50, then command 8, is the same pair that change_account went
        // through in f_, and it ends on the welcome form.
        controller.onItemCommand((short) 7, null, null);
        awaitAlert(50);
        controller.onItemCommand((short) 8, null, null);
        waitFor(WelcomeForm.class);
        // In the recovery form, "a b" is refused with alert 75 as in registration. NAME must bring
        // up a captcha image, whose text is found by comparing the store with the snapshot.
        controller.onItemCommand((short) 70, null, null);
        Form form = (Form) waitFor(TextEntryForm.class);
        type(form, "a b");
        controller.onItemCommand((short) 61, null, form);
        awaitAlert(75);
        type(form, NAME);
        Properties before = store();
        controller.onItemCommand((short) 61, null, form);
        awaitImage(form);
        type(form, captchaText(before));
        controller.onItemCommand((short) 61, null, form);
        // The recovery code comes from the service outbox. Command 73 closes the interface, and
        // the next start shows alert 233.
        String code = awaitRecoveryCode();
        controller.onItemCommand((short) 73, null, form);
        awaitClosed();
        startClient(null);
        awaitAlert(233);
        controller.onItemCommand((short) 70, null, null);
        form = (Form) waitFor(TextEntryForm.class);
        // Code and password pair: a mismatch gives alert 81. As the answer, "red car" gives alert
        // 236 and "blue sky", the answer from a_, gives alert 163.
        type(form, code, "secret15", "secret51");
        controller.onItemCommand((short) 61, null, form);
        awaitAlert(81);
        type(form, code, "secret15", "secret15");
        controller.onItemCommand((short) 61, null, form);
        type(form, "red car");
        controller.onItemCommand((short) 61, null, form);
        awaitAlert(236);
        type(form, "blue sky");
        controller.onItemCommand((short) 61, null, form);
        awaitAlert(163);
        // Command 71 and welcome item 2 lead to a sign-in with the new password, so both user ID
        // and password are typed.
        controller.onItemCommand((short) 71, null, null);
        WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(2));
        controller.onItemCommand((short) 5, null, welcome);
        signIn((LoginForm) waitFor(LoginForm.class), NAME, "secret15");
        assertEquals(NAME, controller.session.getCurrentAccount().getJid());
    }

    @Test
    public void h_accountInfoLaunchShowsTheOwnProfile() throws Exception {
        // A start with the account_info argument must open the profile editor on NAME's own
        // contact.
        stopClient();
        startClient("account_info");
        ProfileEditForm profile = (ProfileEditForm) waitFor(ProfileEditForm.class);
        assertEquals(NAME, profile.contact.getJid());
    }

    /** Fills in the sign-in form (user ID unless null), signs in, accepts the terms if shown, waits until online. */
    private static void signIn(LoginForm form, String user, String password) throws Exception {
        submit(form, user, password);
        waitFor(MainCanvas.class);
        awaitOnline(true);
    }

    /**
     * Presses command 3 and then polls for up to 10 s, pressing command 41 on any text reader
     * screen that shows, until the client is online. It never fails on timeout, so callers check
     * what follows.
     */
    private static void submit(LoginForm form, String user, String password) throws Exception {
        if (user != null) {
            form.userField.setString(user);
        }
        form.passwordField.setString(password);
        controller.onItemCommand((short) 3, null, form);
        for (int i = 0; i < 100 && !controller.isOnline(); i++) {
            ScreenManager screens = ScreenManager.getInstance();
            if (screens != null && screens.peek() instanceof TextReaderCanvas) {
                controller.onItemCommand((short) 41, null, screens.peek());
            }
            Thread.sleep(100);
        }
    }

    /** Waits up to 30 s for the user interface to close itself. */
    private static void awaitClosed() throws InterruptedException {
        // getInstance turns null once the interface has closed; 300 polls of 100 ms give the 30 s.
        for (int i = 0; i < 300 && ScreenManager.getInstance() != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the user interface stays open", ScreenManager.getInstance());
    }

    private static void signal(String signal, String pid) throws Exception {
        // Sends the named Unix signal through the kill command and waits for kill to exit.
        new ProcessBuilder("kill", "-" + signal, pid).start().waitFor();
    }

    /** The code in the recovery message the account service "sent" last (its outbox). */
    private static String awaitRecoveryCode() throws Exception {
        // Polls up to 30 s. Only the outbox's last line counts, and only if it holds NAME between
        // spaces after its first character. The code is whatever follows the last space; for
        // example, "x j13abc 5F2Q" yields "5F2Q".
        File outbox = new File("target/services/accounts/outbox.txt");
        for (int i = 0; i < 300; i++) {
            if (outbox.exists()) {
                List<String> lines = Files.readAllLines(outbox.toPath());
                String last = lines.get(lines.size() - 1);
                if (last.indexOf(" " + NAME + " ") > 0) {
                    return last.substring(last.lastIndexOf(' ') + 1);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no recovery message for " + NAME);
    }

    private static void awaitImage(Form form) throws InterruptedException {
        // Polls up to 30 s for any image item on the form, which is how the captcha shows. A
        // failure message carries the alert texts on screen.
        for (int i = 0; i < 300; i++) {
            for (int n = 0; n < form.size(); n++) {
                if (form.get(n) instanceof javax.microedition.lcdui.ImageItem) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no captcha shown" + alertTexts());
    }

    /** Types the values into the form's text fields, in order. */
    private static void type(Form form, String... values) {
        // Stops after the last value: later text fields keep their text and non-text items are
        // skipped.
        for (int i = 0, n = 0; i < form.size() && n < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[n++]);
            }
        }
    }

    /** Types the values into the form's text fields, in order, and confirms it (command 18). */
    private static void next(Form form, String... values) {
        // Unlike type, this walks every item, so it needs at least as many values as the form has
        // text fields.
        for (int i = 0, n = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[n++]);
            }
        }
        controller.onItemCommand((short) 18, null, form);
    }

    /** What the account service keeps (captcha texts among it); nothing before its first write. */
    private static Properties store() throws Exception {
        // Reads the file afresh on every call; returns empty Properties if the service has not
        // written it yet.
        Properties store = new Properties();
        File file = new File("target/services/accounts/store.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            }
        }
        return store;
    }

    /** The text of the captcha the account service made since it kept what is given (unused ones stay in it). */
    private static String captchaText(Properties before) throws Exception {
        // If several captcha keys are new, the last one the key set yields wins; null is returned
        // when none is new.
        Properties store = store();
        String text = null;
        for (String key : store.stringPropertyNames()) {
            if (key.startsWith("captcha.") && !before.containsKey(key)) {
                text = store.getProperty(key);
            }
        }
        return text;
    }

    private static void startClient(String launchArgs) throws Exception {
        // A null argument leaves the launch file as it stands.
        if (launchArgs != null) {
            try (FileWriter out = new FileWriter(LAUNCH)) {
                out.write(launchArgs);
            }
        }
        // The old controller lets the loop tell when the screen manager's host has changed to the
        // new MIDlet's.
        MessengerController before = controller;
        MidletRunner.start("com.nokia.mid.appl.yukon.fgclient.IMClientApp", new HashMap<String, String>());
        // the new MIDlet's controller, once it drives the screens (the emulator's current MIDlet lags behind)
        for (int i = 0; i < 300 && (ScreenManager.getInstance() == null
                || ScreenManager.getHost(ScreenManager.getInstance()) == before); i++) {
            Thread.sleep(100);
        }
        controller = (MessengerController) ScreenManager.getHost(ScreenManager.getInstance());
        // Reads the MIDlet from the controller's private field app by reflection, so stopClient
        // can stop it later.
        Field field = MessengerController.class.getDeclaredField("app");
        field.setAccessible(true);
        app = (MIDlet) field.get(controller);
    }

    private static void stopClient() throws Exception {
        // Acts only on a MIDlet the emulator still has a context for: it stops it, destroys it and
        // waits for the interface to close. app is cleared either way.
        if (app != null && org.microemu.MIDletBridge.getMIDletContext(app) != null) {
            MidletRunner.stop(app);
            app.notifyDestroyed();
            awaitClosed();
        }
        app = null;
    }

    /** Waits up to 30 s for an alert with the text of that number among those the screen manager shows. */
    private static Alert awaitAlert(int text) throws Exception {
        // Looks up the localized text for that number, then reads ScreenManager's private alerts
        // list by reflection. Each poll scans it from the end while holding the list's lock.
        String expected = LocalStrings.getLocalized(text);
        Field field = ScreenManager.class.getDeclaredField("alerts");
        field.setAccessible(true);
        List alerts = (List) field.get(ScreenManager.getInstance());
        for (int i = 0; i < 300; i++) {
            synchronized (alerts) {
                for (int n = alerts.size() - 1; n >= 0; n--) {
                    if (expected.equals(((Alert) alerts.get(n)).getString())) {
                        return (Alert) alerts.get(n);
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert \"" + expected + "\" but " + alerts);
    }

    private static void awaitTitle(Form form, String part) throws InterruptedException {
        // A null title counts as no match, and the final assert shows the title as its message.
        for (int i = 0; i < 300 && (form.getTitle() == null || form.getTitle().indexOf(part) < 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(form.getTitle(), form.getTitle().indexOf(part) >= 0);
    }

    private static void awaitOnline(boolean online) throws InterruptedException {
        // Polls up to 30 s for the controller's online state to equal the wanted value, then
        // asserts it.
        for (int i = 0; i < 300 && controller.isOnline() != online; i++) {
            Thread.sleep(100);
        }
        assertEquals(online, controller.isOnline());
    }
}
