package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite inside MicroEmulator (headless, in this JVM, on the test's class
 * loader so that tests see its static state), with the properties of src/main/jad/yukon.jad,
 * some of them replaced. The emulator's file system is target/emulator-fs/.microemulator/filesystem,
 * with the root C: holding the private folder (fileconn.dir.private, file:///C:/private/) and the
 * shared account folder (file:///C:/predefjava/predefcollections/); BGUtils hands launch arguments
 * through target/emulator-fs/launch-args.txt.
 */
public final class MidletRunner {
    public static final String JAD = "src/main/jad/yukon.jad";
    static final String SERVER = "com.nokia.mid.appl.yukon.bgserver.IMServerMidlet";
    static final String CLIENT = "com.nokia.mid.appl.yukon.fgclient.IMClientApp";

    private MidletRunner() {
    }

    /** Points the emulator's file system and private folder at target/emulator-fs (done by start too). */
    public static void prepare() {
        File home = new File("target/emulator-fs").getAbsoluteFile();
        // Both folders must exist before the emulator opens its file system there.
        new File(home, ".microemulator/filesystem/C:/private").mkdirs();
        new File(home, ".microemulator/filesystem/C:/predefjava/predefcollections").mkdirs();
        // The emulator places .microemulator under user.home.
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.private", "file:///C:/private/");
        System.setProperty("bgutils.args", new File(home, "launch-args.txt").getPath());
    }

    public static MIDlet start(String midletClass, Map<String, String> properties) throws IOException {
        prepare();
        // With the system class loader, the MIDlet's classes are the test's own, and their static
        // state is shared.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad(properties).getPath(), midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    public static void stop(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Starts IMServerMidlet on a fresh phone (no server state or chat history of an earlier run),
     * signed in to the account, and waits until it is online.
     */
    static MIDlet startServer(String user, String password) throws Exception {
        prepare();
        // The folder was just made by prepare, so listFiles is not null here.
        File[] stored = new File(System.getProperty("user.home"), ".microemulator/filesystem/C:/private").listFiles();
        for (File file : stored) {
            file.delete();
        }
        TestDevice.start();
        AccountManager accounts = Registry.createAccountClient(null);
        // Any stored account is removed first, so the new one starts empty.
        if (accounts.getAccount() != null) {
            accounts.removeAccount();
        }
        accounts.createAccount(user);
        accounts.setPassword(password);
        accounts.stop();
        MIDlet server = start(SERVER, new HashMap<String, String>());
        XmppClient client = client(server);
        // Status 2 is what this waits for as online.
        waitFor(() -> client.getStatus() == 2);
        return server;
    }

    /** Stops the user interface and the server MIDlet (those started), the server's connection first. */
    static void stopBoth(MIDlet ui, MIDlet server) throws Exception {
        if (ui != null) {
            stop(ui);
        }
        if (server != null) {
            // The connection is cancelled before destroyApp.
            client(server).cancelConnect();
            stop(server);
        }
    }

    static XmppClient client(MIDlet server) throws Exception {
        // The private field "server" of the MIDlet holds its client.
        Field field = server.getClass().getDeclaredField("server");
        field.setAccessible(true);
        return (XmppClient) field.get(server);
    }

    /**
     * Starts the user interface beside the server MIDlet, which a plain start would destroy; waits
     * for its controller and, if asked, for a screen.
     */
    static MIDlet startUi(MIDlet previous, boolean screen) throws Exception {
        // a user interface that is closing ends the emulator's current MIDlet when it is done: wait for that
        for (int i = 0; previous != null && MIDletBridge.getMIDletContext(previous) != null && i < 50; i++) {
            Thread.sleep(100);
        }
        // With no current MIDlet, start does not destroy the server MIDlet.
        MIDletBridge.setCurrentMIDlet(null);
        start(CLIENT, new HashMap<String, String>());
        // Until the new instance is current, getCurrentMIDlet may still return the previous one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof com.nokia.mid.appl.yukon.fgclient.IMClientApp
                && MIDletBridge.getCurrentMIDlet() != previous);
        MIDlet ui = MIDletBridge.getCurrentMIDlet();
        // The screen is checked only when asked for.
        waitFor(() -> controller(ui) != null && (!screen || screen(controller(ui)) != null));
        return ui;
    }

    static MessengerController controller(MIDlet app) throws Exception {
        Field field = app.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        return (MessengerController) field.get(app);
    }

    /** From the welcome screen: signs in to an existing account, accepts the terms, waits for the contact list. */
    static void signIn(MessengerController controller, String user, String password) throws Exception {
        WelcomeForm welcome = (WelcomeForm) waitFor(WelcomeForm.class);
        SortableForm.setSelectedItem(welcome, (MarkableListItem) welcome.get(2));
        controller.onItemCommand((short) 5, null, welcome);
        LoginForm login = (LoginForm) waitFor(LoginForm.class);
        login.userField.setString(user);
        login.passwordField.setString(password);
        controller.onItemCommand((short) 3, null, login);
        controller.onItemCommand((short) 41, null, waitFor(TextReaderCanvas.class));
        waitFor(MainCanvas.class);
    }

    static Displayable screen(MessengerController controller) {
        ScreenManager screens = MessengerController.getScreen(controller);
        return screens == null ? null : screens.peek();
    }

    /** Waits up to 30 s for a screen of the class on top. */
    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // There is no ScreenManager until the user interface has started.
            Displayable top = (ScreenManager.getInstance() == null) ? null : ScreenManager.getInstance().peek();
            if (type.isInstance(top)) {
                return top;
            }
            Thread.sleep(100);
        }
        // The alerts' texts go in the message, since an alert is often what took the screen.
        throw new AssertionError("no " + type.getName() + " on top but " + ScreenManager.getInstance().peek() + alertTexts());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, then every 100 ms, and fails once 15 s have passed.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100)) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits up to 30 s for the contact in the contact list, online. */
    static Contact2 waitForContact(MessengerController controller, String jid) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            MessageCursor contacts = MessengerController.getContext(controller).getCursor();
            for (Contact2 c = contacts.fetchNext(); c != null; c = contacts.fetchNext()) {
                // A contact only counts once its status type is 8.
                if (jid.equals(c.getGlobalId()) && c.getStatusType() == 8) {
                    return c;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(jid + " not online in the contact list");
    }

    static String alertTexts() {
        try {
            // The alerts list is private. Any failure to read it gives the exception's text, so
            // the failure message can still be built.
            Field field = ScreenManager.class.getDeclaredField("alerts");
            field.setAccessible(true);
            String texts = "";
            for (Object a : (List) field.get(ScreenManager.getInstance())) {
                texts += " [" + ((Alert) a).getString() + "]";
            }
            return texts;
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Deletes the folder and what it holds; a symbolic link is removed, not followed. */
    static void deleteTree(File file) {
        // listFiles is null for a plain file. A symbolic link is not listed, so what it points to
        // is kept.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    /** The value of a property of the suite's .jad. */
    static String jadProperty(String name) throws IOException {
        try (BufferedReader jad = new BufferedReader(new FileReader(JAD))) {
            String line;
            while ((line = jad.readLine()) != null) {
                // The colon is part of the match, so a longer name starting with the same letters
                // does not match. The value is everything after that colon, trimmed.
                if (line.startsWith(name + ":")) {
                    return line.substring(name.length() + 1).trim();
                }
            }
        }
        throw new IOException("no " + name + " in yukon.jad");
    }

    /** A copy of the suite's .jad with the given properties replaced or added. */
    private static File jad(Map<String, String> properties) throws IOException {
        File copy = File.createTempFile("yukon", ".jad");
        copy.deleteOnExit();
        try (BufferedReader in = new BufferedReader(new FileReader(JAD));
                PrintWriter out = new PrintWriter(new FileWriter(copy))) {
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines without a colon are copied as they are. A replaced property's line is
                // dropped and written at the end. For example, {FgOnlyMode=enabled} removes any
                // FgOnlyMode line and adds "FgOnlyMode: enabled".
                if (colon < 0 || !properties.containsKey(line.substring(0, colon).trim())) {
                    out.println(line);
                }
            }
            for (Map.Entry<String, String> p : properties.entrySet()) {
                out.println(p.getKey() + ": " + p.getValue());
            }
        }
        return copy;
    }
}
