/*
 * Unit tests of the XMPP XML layer: reading a server stream into elements, writing and unescaping
 * text, parser error handling, the entity-capabilities hash, and what two stanza handlers post to
 * the event bus. parse feeds a UTF-8 string to StreamLoader and collects each element its Visitor
 * receives. dispatched runs one parsed stanza through a handler while a temporary EventBus
 * listener gathers results of a chosen type. The test device is started once, before any test of
 * the class runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class XmlStreamTest {
    @BeforeClass
    public static void phone() throws Exception {
        TestDevice.start();
    }

    /**
     * Only the elements inside the stream's root reach the visitor, one call each, which is why
     * callers wrap single stanzas in stream tags.
     */
    private static Vector parse(String stream) throws Exception {
        final Vector elements = new Vector();
        try {
            new StreamLoader(null).load(new ByteArrayInputStream(stream.getBytes("UTF-8")), new Visitor() {
                public void visit(XmlElement node) {
                    elements.addElement(node);
                }
            });
        } catch (IOException endOfStream) {
            // the end of the input ends the stream, as a closed connection does
        }
        return elements;
    }

    @Test
    public void serverStanzasBecomeTopLevelElements() throws Exception {
        Vector els = parse("<?xml version='1.0'?><stream:stream xmlns='jabber:client' id='s1' version='1.0'>"
                + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></stream:features>"
                + "<iq type='result' id='7'><query xmlns='jabber:iq:roster'>"
                + "<item jid='anna@example.com' name='Jääskeläinen' subscription='both'><group>Ystävät</group></item>"
                + "</query></iq></stream:stream>");
        // Only the features and the iq count; the XML declaration and the stream's own start tag
        // yield no element.
        assertEquals(2, els.size());
        XmlElement features = (XmlElement) els.elementAt(0);
        assertEquals("features", features.getName());
        assertEquals("bind", features.getChild(0).getName());
        XmlElement iq = (XmlElement) els.elementAt(1);
        assertEquals("7", iq.getAttribute("id"));
        XmlElement item = iq.findChild("query").getChild(0);
        // The non-ASCII attribute and group text check that the bytes are decoded as UTF-8.
        assertEquals("Jääskeläinen", item.getAttribute("name"));
        assertEquals("Ystävät", item.getChildText("group"));
    }

    @Test
    public void escapedBodyAndAddressSurviveTheRoundTrip() throws Exception {
        MessageStanza m = new MessageStanza();
        // The address mixes &, both kinds of quote and angle brackets, all of which must be
        // escaped inside an attribute value for the parse to return it unchanged.
        m.to = "bob@example.com/Tom & \"Jerry's\" <phone>";
        m.body = "a < b & \"c\" > d";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
        m.write(w);
        w.flush();
        // The written stanza is wrapped in stream tags because parse only yields elements below
        // the root.
        Vector els = parse("<stream:stream>" + out.toString("UTF-8") + "</stream:stream>");
        assertEquals(m.body, ((XmlElement) els.elementAt(0)).getChildText("body"));
        assertEquals(m.to, ((XmlElement) els.elementAt(0)).getAttribute("to"));
    }

    @Test
    public void entityAfterABareAmpersandIsUnescaped() {
        // The & in AT&T starts no entity, so it must stay literal while the later &lt; still
        // becomes <.
        assertEquals("AT&T <3", XmlEscaper.unescapeXml("AT&T &lt;3"));
    }

    /** A handler's error ends the parse and reaches the caller instead of passing for the end of the document. */
    @Test
    public void handlerErrorReachesTheCaller() throws Exception {
        // The exception object is kept so the catch can check that this exact instance came out;
        // assertEquals on a Throwable compares by identity.
        XmlParseException refused = new XmlParseException(new XmlParserException());
        try {
            new XmlParser().parse(new InputSource(new ByteArrayInputStream("<a><b/></a>".getBytes("UTF-8"))), new XmlContentHandler() {
                public void startDocument() {}
                public void endDocument() {}
                public void startElement(String name, Attributes attributes) throws XmlParseException {
                    if (name.equals("b")) {
                        throw refused;
                    }
                }
                public void characters(char[] cs, int start, int length) {}
                public void endElement(String name) {}
            });
            // fail throws an AssertionError, which is an Error, so the catch below, which only
            // takes Exception, lets it through.
            fail("the parse ended quietly");
        } catch (Exception e) { // thrown undeclared
            assertEquals(refused, e);
        }
    }

    /** XEP-0115: the ver of the presence is the hash of the identity and features that disco#info answers. */
    @Test
    public void capsHashIsTheHashOfTheAdvertisedFeatures() throws Exception {
        // The disco#info answer built for request id 1 supplies the identity and the features from
        // which the hash is recomputed.
        XmlElement query = CapsInfo.buildStanza("1", null, "anna@example.com").createNode().findChild("query");
        XmlElement id = query.findChild("identity");
        // The string starts with category/type/lang/name followed by <; lang is left empty here,
        // which gives the two slashes.
        StringBuilder s = new StringBuilder(id.getAttribute("category") + "/" + id.getAttribute("type") + "//" + id.getAttribute("name") + "<");
        // A TreeSet sorts the features and drops duplicates, giving the sorted order the hash is
        // taken over; features without a var are skipped.
        TreeSet<String> features = new TreeSet<String>();
        for (Object f : query.getChildrenByName("feature")) {
            if (((XmlElement) f).getAttribute("var") != null) {
                features.add(((XmlElement) f).getAttribute("var"));
            }
        }
        for (String f : features) {
            s.append(f).append('<');
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(s.toString().getBytes("UTF-8"));
        // The presence's version must equal the Base64 of the SHA-1 of that string.
        assertEquals(Base64.getEncoder().encodeToString(sha1), CapsInfo.createPresence(() -> false).version);
    }

    /** What of that type a handler hands to the event bus (where XmppSessionHandler takes it) for one stanza. */
    private static Vector dispatched(Listener2 handler, String stanza, Class type) throws Exception {
        XmlElement element = (XmlElement) parse("<stream:stream>" + stanza + "</stream:stream>").elementAt(0);
        Vector got = new Vector();
        // The listener keeps only events of the requested type, so other traffic on the bus is
        // ignored.
        ResultListener listener = data -> {
            if (type.isInstance(data)) {
                got.addElement(data);
            }
        };
        EventBus.getInstance().addListener(listener);
        try {
            handler.process(element);
            // Half a second lets events posted while processing reach the listener before it is
            // removed.
            Thread.sleep(500);
        } finally {
            // Removing the listener in finally keeps it from collecting events of later tests,
            // even when process throws.
            EventBus.getInstance().removeListener(listener);
        }
        return got;
    }

    /** A contact's location published over PEP (XEP-0163) goes with the message as a geoloc child does. */
    @Test
    public void publishedLocationComesWithTheMessage() throws Exception {
        Vector got = dispatched(new MessageParser(), "<message from='anna@example.com'><event xmlns='http://jabber.org/protocol/pubsub#event'>"
                + "<items node='http://jabber.org/protocol/geoloc'><item id='1'><geoloc xmlns='http://jabber.org/protocol/geoloc'>"
                + "<lat>60.19</lat><lon>24.94</lon></geoloc></item></items></event></message>", ServiceConfig.class);
        // The geoloc from the PEP item must appear as the first extension of the first
        // ServiceConfig posted for the message.
        TypedHolder location = (TypedHolder) ((ServiceConfig) got.elementAt(0)).extensions.elementAt(0);
        assertEquals("60.19", location.payload.xml.getChildText("lat"));
    }

    /** An error answer to an items request (max_items is optional) carries the request and the error: one pubsub iq. */
    @Test
    public void pubsubErrorAnswerIsHandedOnOnce() throws Exception {
        Vector got = dispatched(new StanzaDispatcher(), "<iq type='error' id='p1'><pubsub xmlns='http://jabber.org/protocol/pubsub'>"
                + "<items node='n'/></pubsub><error type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>", FixedTypeCode.class);
        // Exactly one FixedTypeCode must be posted and carry the iq's id, even though the answer
        // holds both a pubsub request and an error.
        assertEquals(1, got.size());
        assertEquals("p1", ((FixedTypeCode) got.elementAt(0)).getId());
    }
}
