package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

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

    private MidletRunner() {
    }

    /** Points the emulator's file system and private folder at target/emulator-fs (done by start too). */
    public static void prepare() {
        File home = new File("target/emulator-fs").getAbsoluteFile();
        new File(home, ".microemulator/filesystem/C:/private").mkdirs();
        new File(home, ".microemulator/filesystem/C:/predefjava/predefcollections").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.private", "file:///C:/private/");
        System.setProperty("bgutils.args", new File(home, "launch-args.txt").getPath());
    }

    public static MIDlet start(String midletClass, Map<String, String> properties) throws IOException {
        prepare();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad(properties).getPath(), midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    public static void stop(MIDlet midlet) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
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
