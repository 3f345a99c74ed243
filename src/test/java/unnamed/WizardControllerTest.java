package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The registration wizard's checks and what it hands to the account service, step by step as a user
 * fills its form, against the account service stand-in that bin/services.sh starts.
 */
public class WizardControllerTest {

    private AccountManager manager;

    @BeforeClass
    public static void startEmulator() {
        MidletRunner.prepare();
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] {"--usesystemclassloader"});
        }
    }

    @Before
    public void setUp() throws Exception {
        manager = Registry.createAccountClient(null);
        manager.removeAccount();
        ScreenManager.init(Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()), (id, item, screen) -> { });
    }

    @After
    public void tearDown() {
        manager.removeAccount();
        manager.stop();
    }

    @Test
    public void refusesBadInputAndRegistersWhatWasTyped() throws Exception {
        RegistrationData model = new RegistrationData();
        WizardController wizard = new WizardController(model, ScreenManager.getInstance());
        Form form = (Form) ScreenManager.getInstance().peek();
        String name = "user" + Long.toString(System.nanoTime(), 36);

        next(wizard, form, "ab");
        assertNull(model.getUsername());
        next(wizard, form, name);
        next(wizard, form, "secret1", "secret2");
        assertNull(model.getEncodedPassword());
        next(wizard, form, "secret1", "secret1");
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(2, true);
            }
        }
        next(wizard, form, "blue");
        next(wizard, form, "+358401234567", name + "@example.org");
        next(wizard, form, captchaText(wizard));

        assertEquals(name, manager.getAccount().username);
        assertEquals("a3", model.getPasswordQuestion());
        manager.authenticate("secret1");
    }

    /** Types the values into the form's text fields, in order, and confirms the step. */
    private static void next(WizardController wizard, Form form, String... values) {
        for (int i = 0, n = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[n++]);
            }
        }
        wizard.onCommand((short) 18);
    }

    /** The text of the captcha the form shows, as the stand-in keeps it. */
    private static String captchaText(WizardController wizard) throws Exception {
        Field draft = WizardController.class.getDeclaredField("draft");
        draft.setAccessible(true);
        ImageResource captcha = (ImageResource) draft.get(wizard);
        Properties store = new Properties();
        try (InputStream in = new FileInputStream("target/services/accounts/store.properties")) {
            store.load(in);
        }
        return store.getProperty("captcha." + captcha.name);
    }
}
