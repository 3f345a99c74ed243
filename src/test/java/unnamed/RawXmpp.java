package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A bare XMPP client for tests (the other side of a conversation): in-band registration and
 * plain-text sign-in on 127.0.0.1:5222, then stanzas written as text.
 */
final class RawXmpp implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;
    private final StringBuilder received = new StringBuilder();

    /** Makes the account (XEP-0077, allowed from loopback); an existing one is left as it is. */
    static void register(String user, String domain, String password) throws IOException {
        try (RawXmpp c = new RawXmpp(domain)) {
            c.send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user
                    + "</username><password>" + password + "</password></query></iq>");
            // The reply is either a full iq or a self-closing one, and either ends the wait. An
            // error reply for a taken name is read the same way and ignored.
            c.readUntil("</iq>", "/>");
        }
    }

    static void registerAll(String domain, String password, String... users) throws IOException {
        for (String user : users) {
            register(user, domain, password);
        }
    }

    private RawXmpp(String domain) throws IOException {
        this(new Socket("127.0.0.1", 5222));
        // The stream header goes out first, and the features are read off before anything else is
        // sent, so later reads start after them.
        open(domain);
        readUntil("</stream:features>");
    }

    /** Either side of a connection: a socket to a server, or one a test's stand-in server accepted. */
    RawXmpp(Socket socket) throws IOException {
        this.socket = socket;
        // Ten-second read timeout: a server that goes quiet fails the test with a
        // SocketTimeoutException instead of hanging it.
        socket.setSoTimeout(10000);
        out = socket.getOutputStream();
        in = socket.getInputStream();
    }

    RawXmpp(String user, String domain, String password) throws IOException {
        this(domain);
        // The SASL PLAIN message is an empty authorization id, NUL, user, NUL, password, then
        // base64. For user "a" and password "b", "\0a\0b" becomes "AGEAYg==".
        String auth = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>");
        if (!readUntil("<success", "<failure").contains("<success")) {
            throw new IOException("sign-in refused for " + user);
        }
        // After success the stream starts over, so a new header is needed before the features,
        // bind and session.
        open(domain);
        readUntil("</stream:features>");
        send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>test</resource></bind></iq>");
        readUntil("</iq>");
        send("<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
        // Servers may quote attributes either way, so both spellings of the session reply's id
        // count.
        readUntil("id='s'", "id=\"s\"");
    }

    private void open(String domain) throws IOException {
        // Text left from the previous stream would match marks meant for the new one.
        received.setLength(0);
        send("<?xml version='1.0'?><stream:stream to='" + domain
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    void send(String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until one of the marks has arrived; returns all read since the last call. */
    String readUntil(String... marks) throws IOException {
        byte[] buf = new byte[4096];
        while (true) {
            // Marks are tried in the order given, not by where they occur. The buffer is cut only
            // up to the end of the mark, so what follows stays for the next call.
            for (String mark : marks) {
                int at = received.indexOf(mark);
                if (at >= 0) {
                    String text = received.toString();
                    received.delete(0, at + mark.length());
                    return text;
                }
            }
            int n = in.read(buf);
            if (n < 0) {
                // The peer closed before any mark came. What was read goes into the message to
                // help with diagnosis.
                throw new IOException("stream closed: " + received);
            }
            received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
        }
    }

    public void close() throws IOException {
        try {
            send("</stream:stream>");
        } finally {
            // The socket is closed even when writing the closing tag throws.
            socket.close();
        }
    }
}
