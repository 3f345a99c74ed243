package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The account service jobs through AccountManager as Registry creates it, against the stand-in that
 * bin/services.sh starts (its store and outbox are in target/services/accounts/; the JVM trusts its
 * certificate through target/services/accounts-trust.p12).
 */
public class AccountManagerTest {

    private static final String STORE = "target/services/accounts/";

    private AccountManager manager;

    /** MiscUtil needs an emulated device (it loads an image when it starts). */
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
    }

    @After
    public void tearDown() {
        manager.removeAccount();
        manager.stop();
    }

    @Test
    public void registersWithTheCaptchaAndSignsIn() throws Exception {
        String name = register("secret1");
        assertEquals(name, manager.getAccount().username);
        manager.authenticate("secret1");
    }

    @Test
    public void wrongCaptchaTextIsRefused() throws Exception {
        RegistrationData data = registration(newName(), "secret1");
        data.setCaptchaText(data.getCaptchaText() + "x");
        try {
            manager.register(data, true, true);
            fail();
        } catch (Exception e) {
            assertEquals(-1, ((ErrorCodeException2) e).code);
        }
        assertNull(manager.getAccount());
    }

    @Test
    public void availabilityCheckReportsATakenName() throws Exception {
        String name = register("secret1");
        String[] suggestions = manager.checkUsernameAvailability(name);
        assertNotNull(suggestions);
        assertEquals(name + "1", suggestions[0]);
        assertNull(manager.checkUsernameAvailability(newName()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("secret1");
        try {
            manager.authenticate("secret2");
            fail();
        } catch (ErrorCodeException2 e) {
            assertEquals(-11, e.code);
        }
    }

    @Test
    public void passwordIsChangedThroughTheRecoveryQuestion() throws Exception {
        String name = register("secret1");
        ImageResource captcha = manager.createCaptcha(120, -1);
        manager.sendRecoveryMessage(name, captcha.name, captchaText(captcha), "Code for {userid}: {tokenid}");
        List<String> outbox = Files.readAllLines(Paths.get(STORE + "outbox.txt"));
        String message = outbox.get(outbox.size() - 1);
        String token = message.substring(message.lastIndexOf(' ') + 1);

        String[] question = manager.getPasswordQuestion(token);
        assertEquals("a3", question[0]);
        assertEquals(name, question[1]);
        try {
            manager.changePassword(name, token, "secret9", "green");
            fail();
        } catch (ErrorCodeException2 e) {
            assertEquals(-6, e.code);
        }
        manager.changePassword(name, token, "secret9", "Blue");
        manager.authenticate("secret9");
    }

    @Test
    public void passwordIsChangedThroughTheProfile() throws Exception {
        register("secret1");
        RegistrationData data = new RegistrationData();
        data.setPassword("secret7");
        manager.updateProfile(data);
        manager.authenticate("secret7");
    }

    /** Registers a new account through a captcha and returns its name. */
    private String register(String password) throws Exception {
        RegistrationData data = registration(newName(), password);
        manager.register(data, true, true);
        return data.getUsername();
    }

    private RegistrationData registration(String name, String password) throws Exception {
        ImageResource captcha = manager.createCaptcha(150, -1);
        RegistrationData data = new RegistrationData();
        data.setUsername(name);
        data.setPassword(password);
        data.setEmail(name + "@example.org");
        data.setPasswordQuestion("a3");
        data.setPasswordAnswer("blue");
        data.setCaptchaId(captcha.name);
        data.setCaptchaText(captchaText(captcha));
        return data;
    }

    /** The text of the captcha image, as the stand-in keeps it. */
    private static String captchaText(ImageResource captcha) throws Exception {
        Properties store = new Properties();
        try (InputStream in = new FileInputStream(STORE + "store.properties")) {
            store.load(in);
        }
        return store.getProperty("captcha." + captcha.name);
    }

    private static String newName() {
        return "user" + Long.toString(System.nanoTime(), 36);
    }
}
