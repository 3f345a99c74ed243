/*
 * Checks AccountManager against the account service whose files are in target/services/accounts/:
 * registration with a captcha, name availability, sign-in, and password change through the profile
 * and through the recovery question. Each test gets a fresh manager from Registry with no stored
 * account. tearDown removes the account again and restores the default TLS socket factory that
 * service() replaces. Captcha texts and recovery codes are read back from the service's store and
 * outbox files. Two tests instead point a new manager at a one-off HTTPS server on the loopback
 * address, to get answers the service never sends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The account service jobs through AccountManager as Registry creates it, against the stand-in that
 * bin/services.sh starts (its store and outbox are in target/services/accounts/; the JVM trusts its
 * certificate through target/services/accounts-trust.p12). Answers the stand-in never gives (a clock that is off,
 * a registration without a token) come from a service of the test's own, see service().
 */
public class AccountManagerTest {

    /**
     * Directory of the service's files; it ends in a slash because file names are appended
     * directly.
     */
    private static final String STORE = "target/services/accounts/";

    /**
     * Manager under test. service() swaps it for one aimed at its own server, and tearDown stops
     * whichever one is current.
     */
    private AccountManager manager;

    /** MiscUtil needs an emulated device (it loads an image when it starts). */
    @BeforeClass
    public static void startEmulator() {
        MidletRunner.prepare();
        // Starts a headless emulator only when no device is set yet, so one already started in
        // this JVM is reused.
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] {"--usesystemclassloader"});
        }
    }

    @Before
    public void setUp() throws Exception {
        // Removing first keeps an account stored by an earlier test or run out of this one.
        manager = Registry.createAccountClient(null);
        manager.removeAccount();
    }

    @After
    public void tearDown() {
        manager.removeAccount();
        manager.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    @Test
    public void registersWithTheCaptchaAndSignsIn() throws Exception {
        String name = register("secret1");
        assertEquals(name, manager.getAccount().username);
        manager.authenticate("secret1");
    }

    @Test
    public void wrongCaptchaTextIsRefused() throws Exception {
        // One extra character spoils the captcha text. The refusal must be an
        // AccountServiceException with code -1, since any other exception fails the cast, and no
        // account may be stored.
        RegistrationData data = registration(newName(), "secret1");
        data.setCaptchaText(data.getCaptchaText() + "x");
        try {
            manager.register(data, true, true);
            fail();
        } catch (Exception e) {
            assertEquals(-1, ((AccountServiceException) e).code);
        }
        assertNull(manager.getAccount());
    }

    @Test
    public void availabilityCheckReportsATakenName() throws Exception {
        String name = register("secret1");
        String[] suggestions = manager.checkUsernameAvailability(name);
        assertNotNull(suggestions);
        // For a taken name, the first suggestion is the name with 1 appended; a fresh name gets
        // null.
        assertEquals(name + "1", suggestions[0]);
        assertNull(manager.checkUsernameAvailability(newName()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        register("secret1");
        try {
            manager.authenticate("secret2");
            fail();
        } catch (AccountServiceException e) {
            assertEquals(-11, e.code);
        }
    }

    @Test
    public void passwordIsChangedThroughTheRecoveryQuestion() throws Exception {
        String name = register("secret1");
        ImageResource captcha = manager.createCaptcha(120, -1);
        // The captcha guards the recovery message. Because the template ends in {tokenid}, the
        // token is the text after the last space of the newest outbox line.
        manager.sendRecoveryMessage(name, captcha.name, captchaText(captcha), "Code for {userid}: {tokenid}");
        List<String> outbox = Files.readAllLines(Paths.get(STORE + "outbox.txt"));
        String message = outbox.get(outbox.size() - 1);
        String token = message.substring(message.lastIndexOf(' ') + 1);

        // The question comes back as question id, then user name. A wrong answer fails with -6,
        // while "Blue" passes against "blue" from registration, so the answer check ignores case.
        String[] question = manager.getPasswordQuestion(token);
        assertEquals("a3", question[0]);
        assertEquals(name, question[1]);
        try {
            manager.changePassword(name, token, "secret9", "green");
            fail();
        } catch (AccountServiceException e) {
            assertEquals(-6, e.code);
        }
        manager.changePassword(name, token, "secret9", "Blue");
        manager.authenticate("secret9");
    }

    @Test
    public void passwordIsChangedThroughTheProfile() throws Exception {
        register("secret1");
        // Only the password is set in the otherwise empty data given to updateProfile.
        RegistrationData data = new RegistrationData();
        data.setPassword("secret7");
        manager.updateProfile(data);
        manager.authenticate("secret7");
    }

    @Test
    public void notAuthorizedWithTheClockTwoMinutesOffIsTriedOnceMore() throws Exception {
        // A server clock two minutes ahead with a 401 notAuthorized body must be retried once. So
        // exactly two requests arrive before createCaptcha throws IOException.
        long ahead = System.currentTimeMillis() + 120000;
        AtomicInteger requests = service("401 Unauthorized", ahead, "<error><errorCode>notAuthorized</errorCode></error>");
        try {
            manager.createCaptcha(150, -1);
            fail();
        } catch (IOException e) {
            assertEquals(2, requests.get());
        }
    }

    @Test
    public void registrationAnsweredWithoutATokenKeepsTheAccount() throws Exception {
        // A 201 answer that names the account but carries no token must still leave h8new stored
        // as the account.
        service("201 Created", System.currentTimeMillis(), "<registrationResponse><userInfo><accountId>7</accountId>"
                + "<username>h8new</username></userInfo></registrationResponse>");
        RegistrationData data = new RegistrationData();
        data.setUsername("h8new");
        data.setPassword("secret1");
        manager.register(data, true, true);
        assertEquals("h8new", manager.getAccount().username);
    }

    /**
     * Points the manager at a service on 127.0.0.1 (a key of its own that this JVM trusts) that answers up to
     * three requests with the status, Date and body given; returns the count of requests it got.
     */
    private AtomicInteger service(String status, long date, String body) throws Exception {
        File file = new File("target/test-service.p12");
        // Deletes the old keystore first, since keytool would not add a second key pair under its
        // default alias.
        file.delete();
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", file.getPath(), "-storepass", "changeit", "-keyalg",
                "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        // The same keystore serves as trust store, so HTTPS connections in this JVM accept the
        // self-made certificate. The default factory set below affects every HttpsURLConnection
        // until tearDown.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 picks any free port; backlog 5, bound to the loopback address only.
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // HTTP Date header format, fixed to GMT and US day and month names.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        // One fixed response serves every request. Content-Length uses the string length, which
        // equals the byte count for the ASCII bodies used here, and Connection: close ends each
        // exchange.
        byte[] answer = ("HTTP/1.1 " + status + "\r\nDate: " + http.format(new Date(date)) + "\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8");
        AtomicInteger requests = new AtomicInteger();
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server) {
                // Serves at most three connections. Each one reads header lines up to the blank
                // line, skips the body by its Content-Length, counts the request and answers.
                while (requests.get() < 3) {
                    try (Socket client = s.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        int length = 0;
                        for (String line; !(line = in.readLine()).isEmpty();) {
                            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        in.read(new char[length]);
                        requests.incrementAndGet();
                        client.getOutputStream().write(answer);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // Daemon thread, so a server still blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Replaces the Registry manager with one aimed at this server's port, with fixed key and
        // secret strings.
        manager.stop();
        manager = new AccountManager("https://127.0.0.1:" + server.getLocalPort() + "/", "key", "secret",
                "https://127.0.0.1", null);
        return requests;
    }

    /** Registers a new account through a captcha and returns its name. */
    private String register(String password) throws Exception {
        RegistrationData data = registration(newName(), password);
        manager.register(data, true, true);
        return data.getUsername();
    }

    private RegistrationData registration(String name, String password) throws Exception {
        // The captcha (150, -1) is made first so that its name, and the text the service stored
        // for it, can go into the data.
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
        // Reads the store file anew; returns null if no captcha.<name> entry is there.
        Properties store = new Properties();
        try (InputStream in = new FileInputStream(STORE + "store.properties")) {
            store.load(in);
        }
        return store.getProperty("captcha." + captcha.name);
    }

    private static String newName() {
        // Unique per call: "user" plus System.nanoTime in base 36.
        return "user" + Long.toString(System.nanoTime(), 36);
    }
}
