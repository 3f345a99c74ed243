/*
 * Tests the local-message link between MIDlets. A single EchoServer, started once for the class,
 * answers each request on test.echo with the text reversed and then pushes a Tick event carrying
 * the same text. Client and Alerts subscribe to Tick, store "name text" in their event field and
 * wake the test thread waiting on them. reply builds every message with StructWriter, both the
 * clients' requests and the server's answers. The remaining tests cover the client limit, a failed
 * version negotiation, a byte array at the end of a message and invalid version lists.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import javax.microedition.io.Connection;

import stub.nokia.mid.s40.io.Connector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link between the two MIDlets: an AsyncLocalMessageServer and the LocalMessageClient that opens it by
 * name through stub.nokia.mid.s40.io.Connector, as YukonServer and ImServiceClient use them.
 */
public class LocalMessageTest {
    /**
     * Shared by every test in the class: startServer creates it and stopServer stops it, so a test
     * must not stop it itself.
     */
    private static EchoServer server;

    /** Answers "Echo" with its text reversed, then pushes an event "Tick" carrying the same text. */
    static final class EchoServer extends AsyncLocalMessageServer {
        EchoServer() {
            super("test.echo", "1.0", -1, 1L);
        }

        public ConnectionHandler createHandler(LocalMessageProtocolConnection connection) {
            return new ConnectionHandler(connection, this) {
                // Reads the request in the layout reply writes: the event list, the name
                // (skipped), trans_id and text. The answer reuses the request's id so that the
                // client can match it; the Tick is given id -1, so it carries no trans_id. For
                // example, "hello ä" yields Echo "ä olleh" followed by Tick "hello ä".
                protected void processMessage(byte[] data) {
                    BinaryReader r = new BinaryReader(data);
                    r.readElementOfType("event", 14);
                    r.readElementNamed("name");
                    long id = r.readElementNamed("trans_id").getUnsignedInt();
                    String text = r.readElementNamed("text").readString();
                    reply(this, "Echo", id, new StringBuffer(text).reverse().toString());
                    reply(this, "Tick", -1, text);
                }
            };
        }
    }

    /**
     * Subscribes only to Tick events. onMessage sets event under the client's monitor and
     * notifyAll wakes a test waiting on it.
     */
    static final class Client extends LocalMessageClient {
        String event;

        Client(String protocol) {
            // protocol is the version list offered to the server. "1.0" matches EchoServer;
            // "2.[0-3]" does not.
            super("localmsg://test.echo", protocol, new String[] {"Tick"});
        }

        protected synchronized void onMessage(byte[] data) {
            BinaryReader r = new BinaryReader(data);
            r.readElementOfType("event", 14);
            // The name and the text joined by a space, e.g. "Tick hello ä", which is the string
            // the tests compare.
            event = r.readElementNamed("name").getUri() + " " + r.readElementNamed("text").readString();
            notifyAll();
        }
    }

    /**
     * With a null handler it only returns the bytes, which the clients pass to request or send.
     * With a handler it also sends them. A negative id leaves trans_id out.
     */
    static byte[] reply(ConnectionHandler handler, String name, long id, String text) {
        StructWriter w = new StructWriter();
        w.beginList("event");
        w.writeTypedString("name", name);
        if (id >= 0) {
            w.writeULong("trans_id", id);
        }
        w.writeUtf16String("text", text);
        w.endList();
        byte[] data = w.toByteArray();
        if (handler != null) {
            // sent as a slice of a larger buffer
            byte[] buffer = new byte[data.length + 1];
            // The data starts at offset 1, and buffer[0] stays unused, so send has to honour both
            // the offset and the length it is given.
            System.arraycopy(data, 0, buffer, 1, data.length);
            handler.send(buffer, 1, data.length);
        }
        return data;
    }

    /** The same server's events, through a ServiceConnection as the phone's service clients use it. */
    static final class Alerts extends ServiceConnection {
        String event;

        Alerts() {
            super("localmsg://test.echo", "1.0", new String[] {"Tick"});
        }

        protected synchronized void onMessage(byte[] data) {
            BinaryReader r = new BinaryReader(data);
            r.readElementOfType("event", 14);
            event = r.readElementNamed("name").getUri() + " " + r.readElementNamed("text").readString();
            notifyAll();
        }

        /**
         * Only the Tick event fills event; the Echo answer itself is not read here. onMessage is
         * synchronized as well, so it can only set event once wait releases the monitor. Returns
         * null if no Tick arrives within 5 s.
         */
        synchronized String echo(String text) throws InterruptedException {
            event = null;
            send(reply(null, "Echo", 1, text));
            if (event == null) {
                wait(5000);
            }
            return event;
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = new EchoServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void requestGetsItsAnswerAndTheServersEventArrives() throws Exception {
        Client client = new Client("1.0");
        client.connect();
        try {
            long id = client.nextTransactionId();
            // request sends the bytes and returns a reader over the answer whose trans_id equals
            // id.
            BinaryReader answer = client.request(reply(null, "Echo", id, "hello \u00e4"), id);
            assertEquals("\u00e4 olleh", answer.readElementNamed("text").readString());
            // The Tick may arrive after the answer, so the test waits up to 5 s on the monitor
            // that onMessage notifies.
            synchronized (client) {
                if (client.event == null) {
                    client.wait(5000);
                }
            }
            assertEquals("Tick hello \u00e4", client.event);
        } finally {
            client.disconnect();
        }
    }

    @Test
    public void clientWithoutACommonProtocolVersionIsRefused() {
        try {
            // The server offers only "1.0", which the list "2.[0-3]" does not match, so connect
            // throws with the message checked below.
            new Client("2.[0-3]").connect();
            fail("connected without a common version");
        } catch (Exception e) {
            assertEquals("no supported protocol version found", e.getMessage());
        }
    }

    @Test
    public void serviceConnectionStartedAgainStillGetsTheServersEvents() throws Exception {
        Alerts alerts = new Alerts();
        alerts.start();
        try {
            assertEquals("Tick first", alerts.echo("first"));
            // Stopping and starting the same object has to subscribe to Tick again; the second
            // echo checks that the events still arrive.
            alerts.stop();
            alerts.start();
            assertEquals("Tick again", alerts.echo("again"));
        } finally {
            alerts.stop();
        }
    }

    @Test
    public void serverTakesNoMoreClientsThanItsLimit() throws Exception {
        // The third argument, 1, is the limit under test. The handler ignores messages, since only
        // the number of connections matters.
        AsyncLocalMessageServer limited = new AsyncLocalMessageServer("test.limit", "1.0", 1, 1L) {
            public ConnectionHandler createHandler(LocalMessageProtocolConnection connection) {
                return new ConnectionHandler(connection, this) {
                    protected void processMessage(byte[] data) {
                    }
                };
            }
        };
        limited.start();
        Connection first = Connector.open("localmsg://test.limit");
        Connection second = Connector.open("localmsg://test.limit");
        try {
            // Connections are taken asynchronously, so the sleep gives the server time to register
            // them. The second connection, beyond the limit, must not show up in getClients.
            Thread.sleep(500);
            assertEquals(1, limited.getClients().size());
        } finally {
            first.close();
            second.close();
            limited.stop();
        }
    }

    @Test
    public void byteArrayEndingTheMessageIsRead() {
        StructWriter w = new StructWriter();
        w.writeBytes("metadata", new byte[] {1, 2, 3});
        BinaryReader r = new BinaryReader(w.toByteArray());
        // The byte array is the last element of the message, so reading it has to stop exactly at
        // the end of the buffer.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) r.readElementNamed("metadata").getValue(2));
    }

    @Test
    public void versionListMissingANumberIsInvalid() {
        // Each list is missing a number: the first before its dot, the second at the start of its
        // range.
        assertFalse(ProtocolVersionMessages.isValidVersionList(".1"));
        assertFalse(ProtocolVersionMessages.isValidVersionList("1.[-3]"));
    }
}
