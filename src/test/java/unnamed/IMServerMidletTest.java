/*
 * Runs the background server MIDlet alone. Its account is stored beforehand, and its XMPP port
 * points at a TCP proxy run by the test. Its XmppClient, read from the MIDlet's private server
 * field, is shared by the tests, which run in name order. Each test first waits for status 2, so a
 * reconnect started by one settles before the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.s40.bg.BGUtils;

/**
 * The background server MIDlet against Prosody (bin/services.sh) and the phone-service stand-ins:
 * it signs in the stored account by itself, files an incoming message under the phonebook contact and
 * in the chat history, asks the phone to launch the suite's user interface into the chat, and signs
 * in again after the server drops the connection. The MIDlet reaches
 * Prosody through a proxy of the test, which can cut the connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IMServerMidletTest {
    private static final String DOMAIN = "localhost";
    private static final String ALICE = "g-alice";
    private static final String BOB = "g-bob";
    private static final String PASSWORD = "secret-g";
    /**
     * Captures the number after "MIDlet-" in a printed launch line, such as "BGUtils: launch x
     * MIDlet-2" giving "2". That number names the JAD attribute read later.
     */
    private static final Pattern LAUNCH = Pattern.compile("BGUtils: launch .*? MIDlet-(\\d+)");

    private static ServerSocket proxy;
    /**
     * Copy-on-write lets the acceptor thread add sockets while a test iterates the list.
     */
    private static final List<Socket> proxied = new CopyOnWriteArrayList<>();
    private static MIDlet midlet;
    private static XmppClient client;

    @BeforeClass
    public static void startServerMidlet() throws Exception {
        RawXmpp.register(ALICE, DOMAIN, PASSWORD);
        RawXmpp.register(BOB, DOMAIN, PASSWORD);
        try (RawXmpp alice = new RawXmpp(ALICE, DOMAIN, PASSWORD)) {
            alice.send("<iq type='set' id='r'><query xmlns='jabber:iq:roster'><item jid='" + BOB + "@" + DOMAIN
                    + "' name='Bob'/></query></iq>");
            alice.readUntil("id='r'", "id=\"r\"");
        }
        startProxy();
        Map<String, String> properties = new HashMap<>();
        // The MIDlet gets the proxy's port rather than the server's, so the test can cut its
        // connections.
        properties.put("xmpp-port", Integer.toString(proxy.getLocalPort()));
        MidletRunner.prepare();
        TestDevice.start();
        // Any stored account is removed and alice's is written. The account client is stopped
        // before the MIDlet starts and reads it.
        AccountManager accounts = Registry.createAccountClient(null);
        if (accounts.getAccount() != null) {
            accounts.removeAccount();
        }
        accounts.createAccount(ALICE);
        accounts.setPassword(PASSWORD);
        accounts.stop();
        midlet = MidletRunner.start("com.nokia.mid.appl.yukon.bgserver.IMServerMidlet", properties);
        Field server = midlet.getClass().getDeclaredField("server");
        server.setAccessible(true);
        client = (XmppClient) server.get(midlet);
    }

    @AfterClass
    public static void stopServerMidlet() throws Exception {
        if (client != null) {
            client.cancelConnect();
        }
        if (midlet != null) {
            MidletRunner.stop(midlet);
        }
        if (proxy != null) {
            proxy.close();
        }
    }

    @Test
    public void a_signsInTheStoredAccountByItself() throws Exception {
        waitForStatus(2, 30000);
        assertEquals(ALICE, client.getCurrentAccount().getJid());
    }

    @Test
    public void b_messageReachesThePhonebookContactAndTheHistory() throws Exception {
        waitForStatus(2, 30000);
        // Called once before the message, with its result dropped, so only a later result counts
        // as the launch argument.
        BGUtils.getArgs();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try (RawXmpp bob = new RawXmpp(BOB, DOMAIN, PASSWORD)) {
            bob.send("<message to='" + ALICE + "@" + DOMAIN + "' type='chat'><body>hello from bob</body></message>");
            Contact2 contact = null;
            String args = null;
            Matcher launch = LAUNCH.matcher("");
            // Polls every 200 ms for up to 15 s, keeping the first non-null argument. The loop
            // ends once that argument exists and the launch line has been printed.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                contact = XmppClient.getContactStore(client).findContact(BOB + "@" + DOMAIN);
                args = args != null ? args : BGUtils.getArgs();
                if (args != null && (launch = LAUNCH.matcher(printed.toString())).find()) {
                    break;
                }
            }
            assertNotNull("contact in the phonebook", contact);
            assertEquals("chat " + contact.getUid(), args);
            // find(0) searches again from the start, which makes group(1) valid. After a timeout
            // nothing is found and the assertion fails.
            assertTrue("the launch asked of the phone", launch.find(0));
            String midlet = MidletRunner.jadProperty("MIDlet-" + launch.group(1));
            assertEquals("the suite's MIDlet that the launch starts", MidletRunner.CLIENT,
                    midlet.substring(midlet.lastIndexOf(',') + 1).trim());
        } finally {
            System.setOut(console);
        }
        Session history = new Session(ALICE, BOB + "@" + DOMAIN);
        history.begin();
        try {
            assertEquals("hello from bob", history.getLastMessage().getText());
        } finally {
            history.end();
        }
    }

    @Test
    public void c_keepAliveSignsInAgainAfterTheServerDropsTheConnection() throws Exception {
        waitForStatus(2, 30000);
        // Count taken before the cut. A new proxied connection must push the count above it, with
        // status 2 again, within 40 s.
        int connections = proxied.size();
        for (Socket s : proxied) {
            // Closing the MIDlet side makes its pump fail, and that pump closes the server side
            // too.
            s.close();
        }
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; ) {
            if (proxied.size() > connections && client.getStatus() == 2) {
                break;
            }
            Thread.sleep(100);
        }
        assertTrue("a new connection", proxied.size() > connections);
        assertEquals("connection status", 2, client.getStatus());
    }

    @Test
    public void d_flightModeReportedWithoutAValueLeavesTheRadioOn() {
        FlightModeSetting flightMode = XmppClient.getFlightMode(client);
        flightMode.onAttributes(LocalStatusClient.STATUS_FLIGHT_MODE, new String[0]);
        assertTrue("radio on", flightMode.isRadioEnabled());
    }

    private static void waitForStatus(int status, long millis) throws InterruptedException {
        // Polls every 100 ms. On timeout the assertEquals below reports the status actually
        // reached.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (client.getStatus() == status) {
                return;
            }
            Thread.sleep(100);
        }
        assertEquals("connection status", status, client.getStatus());
    }

    /** Forwards each connection to Prosody; the sockets on the MIDlet's side are kept to cut them. */
    private static void startProxy() throws IOException {
        proxy = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket inner = proxy.accept();
                    // Each accepted socket gets its own connection to local port 5222 and a pump
                    // thread in each direction. accept throws once the proxy closes, ending the
                    // loop.
                    Socket outer = new Socket("127.0.0.1", 5222);
                    proxied.add(inner);
                    pump(inner, outer);
                    pump(outer, inner);
                }
            } catch (IOException e) {
                // proxy closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                // Copies until end of stream, flushing each chunk so stanzas pass straight
                // through.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // either side closed
            } finally {
                // Both sockets are closed however the copy ends, so the pump running the other way
                // stops too.
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
