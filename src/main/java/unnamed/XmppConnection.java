/*
 * Runs a client XMPP session over a socket. connect opens the stream, runs SASL PLAIN or
 * DIGEST-MD5 authentication, restarts the stream, then binds a resource and opens a session when
 * the server advertises those features. Incoming results arrive through onResult, which stores
 * each one in the matching RequestWaiter and wakes the thread blocked in sendAndAwait or
 * awaitResponse. Fixed waiters named "0" to "4" serve the handshake steps, while sendRequest and
 * sendWithCallback draw waiters from the shared MessageCache, matched later by packet id. If the
 * state never reaches connected, disconnect tears everything down.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class XmppConnection implements ResultListener {
    /**
     * Static, so it is shared by all instances: it is created on first use in addDigestFields and
     * reused by every later DIGEST-MD5 login.
     */
    private static String cnonce = null;

    private OutputStreamWriter writer = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private SocketConnection socket = null;
    // -1 disconnected, 0 connecting, 1 connected
    private int state = -1;

    private ConnectionParams config;
    private StreamReader reader;

    private Vector listeners = null;
    /**
     * Kept so the same stream header can be sent again after authentication.
     */
    private StreamOpen streamOpen = null;

    /**
     * These handshake waiters are routed to by result code in onResult, not by packet id.
     */
    private RequestWaiter streamWaiter = null;
    private RequestWaiter featuresWaiter = null;
    /**
     * Shared by every SASL step and replaced before each step, so a step never reads the previous
     * step's result.
     */
    private RequestWaiter requestWaiter = null;
    private RequestWaiter bindWaiter = null;
    private RequestWaiter sessionWaiter = null;

    public XmppConnection(ConnectionParams config) {
        this.config = config;
    }

    public final boolean isConnected() {
        if (this.state == 1) {
            return true;
        }

        return false;
    }

    /**
     * Only a disconnected instance may connect; a call while connecting or connected throws. Each
     * handshake step waits up to 60 seconds. The finally block calls disconnect whenever state has
     * not reached 1, so a failed attempt leaves the instance at -1, ready for another connect.
     */
    public final void connect() throws StreamException {
        try {
            // The check and the move to 0 happen under the same lock disconnect uses, so two
            // concurrent callers cannot both start.
            synchronized (this) {
                if (this.state != -1) {
                    throw new StreamException();
                }

                this.state = 0;
            }

            this.socket = ((SocketConnection) Connector.open(this.config.toUrl(), 3, true));
            this.inputStream = this.socket.openInputStream();
            this.outputStream = new BufferedOutput(this.socket.openOutputStream(), 1024);
            this.writer = new OutputStreamWriter(this.outputStream, "UTF-8");

            // disconnect may have run on another thread while the socket opened; it sets state to
            // -1, so the attempt stops here.
            if (this.state != 0) {
                throw new StreamException();
            }

            MessageCache.getInstance().setEnabled(true);

            EventBus.getInstance().addListener(this);

            // The reader is given this connection, whose onResult receives what it parses.
            this.reader = new StreamReader(this.inputStream, this);

            this.streamOpen = new StreamOpen(this.config.getDomain());
            this.streamOpen.version = "1.0";
            this.streamWaiter = new RequestWaiter("0");
            this.featuresWaiter = new RequestWaiter("1");

            // The reply to the header and the features element arrive as separate results: code 1
            // wakes streamWaiter and code 16 wakes featuresWaiter.
            sendAndAwait(this.streamOpen, this.streamWaiter);

            ResultHolder features = (ResultHolder) awaitResponse(this.featuresWaiter);

            if (features == null) {
                throw new StreamException("Login failed.");
            }


            // If neither PLAIN nor DIGEST-MD5 is offered, the switch matches nothing, saslok stays
            // false and login fails.
            int selectedSaslMech = selectSaslMechanism(features.mechanisms);
            boolean saslok = false;
            Jid userJid = this.config.getJid();

            switch (selectedSaslMech) {
                case 1: {
                    this.requestWaiter = new RequestWaiter("2");

                    ValueProvider2 saslRes = sendAndAwait(SaslAuthFactory.plainAuth(userJid.getUsername(), this.config.getPassword()), this.requestWaiter);

                    // Any other reply than an explicit failure counts as success
                    saslok = true;
                    if ((saslRes == null) || (saslRes.getValue() == 19)) {
                        saslok = false;
                    } else if (saslRes.getValue() == 17) {
                        saslok = true;
                    } else if (saslRes.getValue() == 18) {
                        saslok = false;
                    }
                    break;
                }
                case 2: {
                    saslok = authenticateDigestMd5(userJid);
                    break;
                }
            }

            if (!saslok) {
                throw new StreamException("Login failed.");
            }

            this.reader.abort();

            // Restart the stream after successful authentication
            MessageCache.getInstance().purgeReserved();
            // Both waiters are reset before reuse, so the answers to the new header are awaited
            // rather than the ones already held.
            this.streamWaiter.reset();
            this.featuresWaiter.reset();
            sendAndAwait(this.streamOpen, this.streamWaiter);
            features = (ResultHolder) awaitResponse(this.featuresWaiter);

            if (features == null) {
                throw new StreamException();
            }

            boolean bindFeature = features.bind;
            boolean sessionFeature = features.session;

            // Bind runs only if the post-authentication features list it. The configured resource
            // is sent when set; otherwise the request carries none.
            if (bindFeature) {
                BindRequest br = new BindRequest();
                String resName = this.config.getResource();

                if (resName != null) {
                    br.resource = resName;
                }

                this.bindWaiter = new RequestWaiter("3");

                ValueProvider2 vp = sendAndAwait(br, this.bindWaiter);
                if (vp == null) {
                    throw new StreamException();
                }
                // onResult delivers bind replies as code 22, already cast to TextRecord.
                TextRecord tr = (TextRecord) vp;
                if (tr.hasError()) {
                    ErrorPacket ep = tr.getError();
                    // A conflict is told apart by subcondition, bad-request gets its own message,
                    // and any other condition ends with a generic error.
                    if (ErrorPacket.CONFLICT.intValue() == ep.getCondition()) {
                        if (ErrorPacket.CONFLICT_RESOURCE.intValue() == ep.getSubcondition())
                            throw new StreamException("Conflicting resource name.");
                        if (ErrorPacket.NOT_ALLOWED.intValue() == ep.getSubcondition()) {
                            throw new StreamException("Resource name reservation not allowed by server.");
                        }
                        throw new StreamException("Unknown resource name error.");
                    }

                    if (ErrorPacket.BAD_REQUEST.intValue() == ep.getCondition()) {
                        throw new StreamException("Used resource name not valid.");
                    }
                    throw new StreamException("Unknown resource name error.");
                }

                // The JID returned by the server is parsed and its resource stored, so the config
                // holds the resource actually assigned.
                Jid jid = new Jid();

                jid.parse(tr.jid);

                this.config.setResource(jid.getResource());
            }

            if (sessionFeature) {
                IqSessionStanza sess = new IqSessionStanza();

                this.sessionWaiter = new RequestWaiter("4");

                ValueProvider2 vp = sendAndAwait(sess, this.sessionWaiter);
                if (vp == null) {
                    throw new StreamException();
                }
                NamedOwnedItem es = (NamedOwnedItem) vp;
                if (es.hasError()) {
                    ErrorPacket ep = es.getError();
                    if (ErrorPacket.INTERNAL_SERVER_ERROR.intValue() == ep.getCondition()) {
                        throw new StreamException("Server internal error while creating session.");
                    }
                    if (ErrorPacket.FORBIDDEN.intValue() == ep.getCondition()) {
                        throw new StreamException("It is forbidden for the user to create session");
                    }
                    if (ErrorPacket.CONFLICT.intValue() == ep.getCondition()) {
                        throw new StreamException("Session is already open on another client.");
                    }
                    throw new StreamException("Unknown session error.");
                }
            }

            // Reached only when every step succeeded; from here isConnected is true and the
            // finally block keeps the connection.
            state = 1;

        } catch (StreamException e) {
            throw e;
        } catch (IOException e) {
            // Socket and stream I/O failures are wrapped, while StreamExceptions pass through
            // unchanged.
            throw new StreamException("Unable to connect to server.", e);
        } finally {
            if (this.state != 1) {
                disconnect();
            }
        }
    }

    /**
     * Adds the client-side DIGEST-MD5 fields to a parsed challenge: nonce count 1, realm and host
     * from the JID's domain, the username, an optional qop, and the cnonce. Hashtable.put
     * overwrites, so these values replace any the challenge sent under the same keys.
     */
    private static void addDigestFields(Hashtable fields, Jid jid, String qop) {
        fields.put("nc", "00000001");
        if (jid != null) {
            fields.put("realm", jid.getDomain());
            fields.put("host", jid.getDomain());
            fields.put("username", jid.getUsername());
        }
        if (qop != null) {
            fields.put("qop", qop);
        }

        // Generated only once: 1024 bytes from a Random seeded with the current time are
        // Base64-encoded, hashed with MD5, and the digest is Base64-encoded again.
        if (!hasText(cnonce)) {
            byte[] seed = new byte[1024];
            Random r = new Random(System.currentTimeMillis());
            for (int x = 0; x < 1024; ++x) {
                seed[x] = (byte) r.nextInt();
            }
            byte[] cnonceBytes = MiscUtil.base64Encode(md5(MiscUtil.base64Encode(seed)));
            try {
                cnonce = new String(cnonceBytes, "UTF-8");
            } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            }
        }

        fields.put("cnonce", cnonce);
    }


    /**
     * Sends the DIGEST-MD5 auth, answers the first challenge with a computed response, and checks
     * rspauth in the second challenge. It then sends an empty response and succeeds only on code
     * 17. Any unexpected reply returns false rather than throwing.
     */
    private boolean authenticateDigestMd5(Jid jid) throws StreamException {
        this.requestWaiter = new RequestWaiter("2");

        boolean saslok = false;
        ValueProvider2 response = sendAndAwait(new SaslAuth(2), this.requestWaiter);

        // Only a code 20 reply carries a challenge; any other reply, or no result at all, fails
        // authentication.
        if ((response != null) && (response.getValue() == 20)) {
            DefaultSizedItem msg = (DefaultSizedItem) response;
            String challenge = msg.challenge;
            if (challenge != null) {
                String challengeDecoded = null;
                try {
                    challengeDecoded = new String(MiscUtil.decodeBase64(challenge), "UTF-8");
                } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
                }

                Hashtable digestParams = parseDigestChallenge(challengeDecoded);
                addDigestFields(digestParams, jid, null);

                String password = this.config.getPassword();


                // The HA1 input is the raw MD5 of username:realm:password, followed by
                // :nonce:cnonce and then :authzid when one is present. A missing field adds only
                // the colon, because getUtf8Field turns null into an empty array.
                ByteArrayOutputStream seed = new ByteArrayOutputStream();
                byte[] colon = toUtf8Bytes(":");

                StringBuffer s = new StringBuffer();
                s.append((String) digestParams.get("username"));
                s.append(':');
                s.append((String) digestParams.get("realm"));
                s.append(':');
                s.append(password);

                appendBytes(seed, md5OfString(s.toString()));
                appendPair(seed, colon, getUtf8Field(digestParams, "nonce"));
                appendPair(seed, colon, getUtf8Field(digestParams, "cnonce"));
                if (hasText((String) digestParams.get("authzid"))) {
                    appendPair(seed, colon, getUtf8Field(digestParams, "authzid"));
                }

                // The HA1 digest is hex-encoded here because the response hash concatenates it as
                // text.
                String ha1 = MiscUtil.toHex(md5(seed.toByteArray()));

                // For the client response, A2 is "AUTHENTICATE:" plus the digest-uri. The call
                // also stores digest-uri in the map, so it is sent back to the server.
                String a2 = buildDigestAuthString(digestParams, false);
                String ha2 = MiscUtil.toHex(md5OfString(a2));

                String nonce = (String) digestParams.get("nonce");
                String cnonce = (String) digestParams.get("cnonce");
                String ncount = (String) digestParams.get("nc");
                String qop = (String) digestParams.get("qop");
                qop = qop == null ? "auth" : qop;


                // The response is the hex MD5 of HA1:nonce:nc:cnonce:qop:HA2, placed in the map
                // under "response".
                s = new StringBuffer();

                s.append(ha1);
                s.append(':');
                s.append(nonce);
                s.append(':');
                s.append(ncount);
                s.append(':');
                s.append(cnonce);
                s.append(':');
                s.append(qop);
                s.append(':');
                s.append(ha2);

                String ha3 = MiscUtil.toHex(md5OfString(s.toString()));
                digestParams.put("response", ha3);

                // Every map entry, including those copied unchanged from the challenge, goes back
                // as a key="value" pair.
                String rsp = formatDigestParams(digestParams);

                SaslResponse resp = new SaslResponse();
                resp.responseData = rsp;

                this.requestWaiter = new RequestWaiter("2");
                response = sendAndAwait(resp, this.requestWaiter);

                if ((response != null) && (response.getValue() == 20)) {
                    String challenge2 = ((DefaultSizedItem) response).challenge;
                    if (challenge2 != null) {
                        String challenge2Decoded = null;
                        try {
                            challenge2Decoded = new String(MiscUtil.decodeBase64(challenge2), "UTF-8");
                        } catch (UnsupportedEncodingException ll) {
                        }
                        // To recompute the value the server should return, A2 is rebuilt without
                        // the AUTHENTICATE prefix, and HA1, nonce, cnonce, nc and qop are reused
                        // from the first round.
                        Hashtable params2 = parseDigestChallenge(challenge2Decoded);
                        addDigestFields(params2, jid, qop);

                        a2 = buildDigestAuthString(params2, true);
                        ha2 = MiscUtil.toHex(md5OfString(a2));

                        s = new StringBuffer();

                        s.append(ha1);
                        s.append(':');
                        s.append(nonce);
                        s.append(':');
                        s.append(ncount);
                        s.append(':');
                        s.append(cnonce);
                        s.append(':');
                        s.append(qop);
                        s.append(':');
                        s.append(ha2);

                        ha3 = MiscUtil.toHex(md5OfString(s.toString()));
                        params2.put("response", ha3);

                        formatDigestParams(params2);
                        // A server that knows the password answers with this rspauth; any other is refused
                        if (!ha3.equals(params2.get("rspauth"))) {
                            return false;
                        }
                        // The final response to the server's second challenge is sent empty
                        SaslResponse r2 = new SaslResponse();

                        this.requestWaiter = new RequestWaiter("2");

                        response = sendAndAwait(r2, this.requestWaiter);

                        // Only code 17 counts as success at this last step.
                        saslok = (response != null) && (response.getValue() == 17);
                    }
                } else {
                    saslok = false;
                }

            }

        } else {
            saslok = false;
        }

        return saslok;
    }

    /**
     * Builds A2: "AUTHENTICATE:" or just ":" (when checking rspauth), followed by the digest-uri.
     * The digest-uri is xmpp/host, with /serv-name added when it differs from host, and it is
     * written back into the map. For example, host a.b with no serv-name gives
     * AUTHENTICATE:xmpp/a.b.
     */
    private static final String buildDigestAuthString(Hashtable digestParams, boolean skipAuthenticate) {
        StringBuffer res = new StringBuffer();

        String host = (String) digestParams.get("host");
        String servName = (String) digestParams.get("serv-name");
        String qop = (String) digestParams.get("qop");

        if (skipAuthenticate) {
            res.append(':');
        } else {
            res.append("AUTHENTICATE:");
        }

        StringBuffer digestUri = new StringBuffer();

        digestUri.append("xmpp");
        digestUri.append("/");
        digestUri.append(host);
        if ((servName != null) && (!servName.equals(host))) {
            digestUri.append("/").append(servName);
        }

        digestParams.put("digest-uri", digestUri.toString());

        res.append(digestUri);

        // a challenge without qop offers "auth" alone
        if ((qop != null) && (!"auth".equals(qop))) {
            res.append(":00000000000000000000000000000000");
        }

        return res.toString();
    }

    private static void appendPair(ByteArrayOutputStream buf, byte[] first, byte[] second) {
        appendBytes(buf, first);
        appendBytes(buf, second);
    }

    private static void appendBytes(ByteArrayOutputStream buf, byte[] b) {
        buf.write(b, 0, b.length);
    }

    private static final byte[] md5OfString(String s) {
        return md5(toUtf8Bytes(s));
    }

    private static final byte[] md5(byte[] input) {
        try {
            return MiscUtil.md5(input);
        } catch (Exception e) {
            throw new IllegalStateException("MD5 Hashing failed");
        }
    }

    private static boolean hasText(String str) {
        if ((str == null) || (str.length() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * A missing field yields an empty array rather than null, so appendBytes never sees null from
     * here.
     */
    private static byte[] getUtf8Field(Hashtable contents, String fieldname) {
        String fieldVal = (String) contents.get(fieldname);
        return toUtf8Bytes(fieldVal);
    }

    /**
     * Null gives an empty array instead of throwing.
     */
    private static final byte[] toUtf8Bytes(String s) {
        try {
            return s == null ? new byte[0] : s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        throw new IllegalStateException("Unsupported character encoding");
    }

    // Splits a comma-separated list of key=value pairs; commas inside quotes are kept
    private static Hashtable parseDigestChallenge(String packet) {
        // An empty packet skips the loop and returns an empty map. Quote characters are dropped
        // rather than stored. Example: a="x,y",b=z gives a→x,y and b→z, because the comma inside
        // quotes is kept in the value.
        Hashtable settings = new Hashtable();

        boolean fieldName = true;
        boolean inQuotes = false;
        String current = "";
        String value = "";

        for (int i = 0; i < packet.length(); ++i) {
            char c = packet.charAt(i);

            // The last character is appended before storing, so the final pair, which has no
            // trailing comma, is still saved.
            if (((!inQuotes) && (c == ',')) || (i + 1 == packet.length())) {
                if (i + 1 == packet.length()) {
                    if (fieldName)
                        current = new StringBuffer().append(current).append(c).toString();
                    else {
                        value = new StringBuffer().append(value).append(c).toString();
                    }
                }
                settings.put(current, value);
                current = "";
                value = "";
                // A comma normally arrives while a value is being read, so this flip returns to
                // reading a field name.
                fieldName = !fieldName;
            } else if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == '=') {
                fieldName = !fieldName;
            } else if (fieldName) {
                current = new StringBuffer().append(current).append(c).toString();
            } else {
                value = new StringBuffer().append(value).append(c).toString();
            }

        }

        return settings;
    }

    /**
     * Writes each entry as key="value", joined by commas, in the Hashtable's enumeration order.
     */
    private static String formatDigestParams(Hashtable settings) {
        boolean first = true;

        String buf = "";
        Enumeration keys = settings.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) settings.get(key);

            if (!first) {
                buf = new StringBuffer().append(buf).append(',').toString();
            } else
                first = false;
            buf = new StringBuffer().append(buf).append(key).append("=\"").append(value).append("\"").toString();
        }

        return buf;
    }

    // 0 = none, 1 = PLAIN, 2 = DIGEST-MD5; the highest supported one wins
    private static int selectSaslMechanism(Vector supportedSaslMechs) {
        // A null or empty list leaves 0, which connect treats as no usable mechanism.
        int result = 0;
        if (supportedSaslMechs != null) {
            Enumeration enm = supportedSaslMechs.elements();
            while (enm.hasMoreElements()) {
                String mech = (String) enm.nextElement();
                if ("PLAIN".equals(mech)) {
                    result = Math.max(result, 1);
                } else if ("DIGEST-MD5".equals(mech)) {
                    result = Math.max(result, 2);
                }

            }

        }
        return result;
    }

    /**
     * The list is created on first use; a listener added twice is notified twice.
     */
    public final void addListener(StateListener listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        this.listeners.addElement(listener);
    }

    /**
     * Notifies listeners in the order they were added. fireConnectionState passes stream = true; a
     * code 5 result in onResult passes (true, false).
     */
    private void fireListeners(boolean state, boolean stream) {
        if (this.listeners != null) {
            Enumeration enm = this.listeners.elements();
            while (enm.hasMoreElements()) {
                StateListener ls = (StateListener) enm.nextElement();
                ls.onStateChanged(state, stream);
            }

        }
    }

    public final void fireConnectionState(boolean state) {
        fireListeners(state, true);
    }

    /**
     * Sets state to -1 and closes the streams and socket under the lock connect uses, so a connect
     * in progress sees -1. It then clears the event bus listeners, stops the reader if one exists,
     * and disables the message cache. connect's finally block also calls it after any failed
     * attempt.
     */
    public final void disconnect() {
        synchronized (this) {
            this.state = -1;

            IoUtils.closeInput(this.inputStream);
            IoUtils.closeWriter(this.writer);
            IoUtils.closeOutput(this.outputStream);
            IoUtils.closeConnection(this.socket);
        }

        EventBus.getInstance().clearListeners();

        if (this.reader != null) {
            this.reader.stop();
        }

        MessageCache.getInstance().setEnabled(false);
    }

    public final void sendPacket(TreeNode packet) throws StreamException {

        writePacket(packet, true);
    }

    /**
     * Refuses only when state is -1, so the handshake can write while state is 0. Writing and
     * flushing share the writer's lock, so concurrent packets cannot interleave. On an
     * IOException, listeners are notified with the flush argument as the state flag before the
     * exception is thrown.
     */
    public final void writePacket(TreeNode packet, boolean flush) throws StreamException {
        if (this.state == -1) {
            throw new StreamException("Not connected");
        }

        try {
            synchronized (this.writer) {
                packet.write(this.writer);
                this.writer.flush();
            }
        } catch (UnsupportedEncodingException e) {
            try {
                this.writer.flush();
            } catch (IOException localIOException) {
                throw new StreamException("Unable to flush stream", e);
            }
        } catch (IOException e) {
            fireListeners(flush, true);
            throw new StreamException("Unable to send packet", e);
        } catch (Exception localException1) {
        }
    }

    /**
     * Tags the packet with a waiter's name from MessageCache, attaches the handler and returns
     * without waiting; onResult later looks the waiter up by the reply's id.
     */
    public final void sendWithCallback(TreeNode packet, Notifier handler) throws StreamException {
        MessageCache cache = MessageCache.getInstance();
        RequestWaiter waiter = cache.newEntry();
        waiter.setHandler(handler);
        packet.name = waiter.getName();

        writePacket(packet, true);
    }

    /**
     * Blocks up to 60 seconds for the reply whose id matches the cached waiter's name.
     */
    public final ValueProvider2 sendRequest(TreeNode packet) throws StreamException {
        MessageCache cache = MessageCache.getInstance();
        RequestWaiter waiter = cache.newEntry();
        return sendAndAwait(packet, waiter);
    }

    /**
     * The packet's id is set to the waiter's name so the reply can be matched. Writing happens
     * while this thread holds the waiter's monitor, and onResult needs that monitor to notify, so
     * it can notify only after this thread releases the monitor inside waitFor. An interrupt just
     * ends the wait early.
     */
    private ValueProvider2 sendAndAwait(TreeNode packet, RequestWaiter waiter) throws StreamException {
        packet.name = waiter.getName();
        synchronized (waiter) {
            writePacket(packet, true);
            try {
                waiter.waitFor(60000L);
            } catch (InterruptedException ex) {
            }
        }

        return waiter.getResult();
    }

    /**
     * Waits without sending, for a result that follows an earlier packet, such as the features
     * after the stream header.
     */
    private static ValueProvider2 awaitResponse(RequestWaiter waiter) {
        synchronized (waiter) {
            try {
                waiter.waitFor(60000L);
            } catch (InterruptedException ex) {
            }
        }

        return waiter.getResult();
    }

    /**
     * Dispatches by result code. Codes 1 and 16 go to the stream and features waiters, 17 to 21 to
     * the shared SASL requestWaiter, 22 to bindWaiter and 23 to sessionWaiter. Codes 2, 6, 3 and
     * 15 are matched to a cached waiter by id, 5 notifies listeners, and any other code is
     * ignored. Each result is stored before notifyAll, so the woken thread reads it.
     */
    public final void onResult(ValueProvider2 result) {
        MessageCache cache = MessageCache.getInstance();
        RequestWaiter waiter;
        if (result.getValue() == 1) {
            StreamStarted feat = (StreamStarted) result;

            this.streamWaiter.setResult(feat);
            synchronized (this.streamWaiter) {
                this.streamWaiter.notifyAll();
            }
        } else if (result.getValue() == 16) {
            ResultHolder features = (ResultHolder) result;

            this.featuresWaiter.setResult(features);
            synchronized (this.featuresWaiter) {
                this.featuresWaiter.notifyAll();
            }
        } else if (result.getValue() == 17) {
            BoundedValueProvider info = (BoundedValueProvider) result;

            this.requestWaiter.setResult(info);
            synchronized (this.requestWaiter) {
                this.requestWaiter.notifyAll();
            }
        } else if (result.getValue() == 18) {
            SaslFailure info = (SaslFailure) result;

            this.requestWaiter.setResult(info);
            synchronized (this.requestWaiter) {
                this.requestWaiter.notifyAll();
            }
        } else if (result.getValue() == 19) {
            IntConstantProvider info = (IntConstantProvider) result;

            this.requestWaiter.setResult(info);
            synchronized (this.requestWaiter) {
                this.requestWaiter.notifyAll();
            }
        } else if (result.getValue() == 20) {
            DefaultSizedItem challenge = (DefaultSizedItem) result;

            this.requestWaiter.setResult(challenge);
            synchronized (this.requestWaiter) {
                this.requestWaiter.notifyAll();
            }
        } else if (result.getValue() == 21) {
            IqError error = (IqError) result;

            this.requestWaiter.setResult(error);
            synchronized (this.requestWaiter) {
                this.requestWaiter.notifyAll();
            }
        } else if (result.getValue() == 22) {
            TextRecord record = (TextRecord) result;

            this.bindWaiter.setResult(record);
            synchronized (this.bindWaiter) {
                this.bindWaiter.notifyAll();
            }
        } else if (result.getValue() == 23) {
            TypeCodeProvider provider = (TypeCodeProvider) result;

            this.sessionWaiter.setResult(provider);
            synchronized (this.sessionWaiter) {
                this.sessionWaiter.notifyAll();
            }
        } else if (result.getValue() == 2) {
            IqPacket iqReceived = (IqPacket) result;

            // A reply whose id has no waiter is dropped.
            waiter = cache.takeEntry(iqReceived.getId());
            if (waiter != null) {
                waiter.setResult(result);
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }

        } else if (result.getValue() == 6) {
            ProtocolKind vcardResult = (ProtocolKind) result;

            String id = vcardResult.getId();
            waiter = null;

            if (id != null) {
                waiter = cache.takeEntry(id);
            }

            if (waiter != null) {
                Notifier handler = waiter.getHandler();
                if (handler != null) {
                    // A StreamChannel handler receives write(null) and the waiter is not woken.
                    // Any other handler gets nothing; only a waiter without a handler is woken
                    // with the result.
                    if ((handler instanceof StreamChannel)) {
                        StreamChannel ch = (StreamChannel) handler;

                        ch.write(null);
                    }
                } else {
                    waiter.setResult(result);
                    synchronized (waiter) {
                        waiter.notifyAll();
                    }
                }
            }
        } else if (result.getValue() == 3) {
            ErrorPacket errorInfo = (ErrorPacket) result;

            String id = errorInfo.getId();
            RequestWaiter waiter2 = null;
            if (id != null) {
                waiter2 = cache.takeEntry(id);
            }

            if (waiter2 == null) {
                return;
            }

            Notifier handler = waiter2.getHandler();
            // A StreamChannel handler receives write(null), any other handler gets onEvent, and a
            // waiter without a handler is woken with the error.
            if ((handler != null) && ((handler instanceof StreamChannel))) {
                StreamChannel ch = (StreamChannel) handler;

                ch.write(null);
            } else if (handler != null) {
                handler.onEvent();
            } else {
                waiter2.setResult(errorInfo);
                synchronized (waiter2) {
                    waiter2.notifyAll();
                }
            }
        } else if (result.getValue() == 15) {
            RosterList roster = (RosterList) result;
            String id = roster.getId();
            RequestWaiter waiter2 = cache.takeEntry(id);
            if (waiter2 == null) {
                return;
            }
            // With a Stanza handler, each roster entry is handed to it and notifyDone is called.
            // The waiter itself is then not notified.
            if (waiter2.getHandler() instanceof Stanza) {
                Stanza collector = (Stanza) waiter2.getHandler();
                for (Enumeration e = roster.entries.elements(); e.hasMoreElements(); ) {
                    collector.addResult((Contact2) e.nextElement());
                }
                collector.notifyDone();
                return;
            }
            waiter2.setResult(result);
            synchronized (waiter2) {
                waiter2.notifyAll();
            }

        } else if (result.getValue() == 5) {
            fireListeners(true, false);
        }
    }

    public final ConnectionParams getConfig() {
        return this.config;
    }
}
