package unnamed;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Builds the elements of an XMPP stream and hands each top-level one (a child of
 * &lt;stream:stream&gt;) to the visitor once it is complete. The parse goes on over a stream
 * restart (after SASL success): stop() ends the current stream and the next header opens a new one.
 */
public final class ParserHandler implements XmlContentHandler {
    private final Visitor visitor;
    private final XmlBuilder builder = new XmlBuilder();
    private int depth = 0;

    public ParserHandler(Visitor visitor) {
        this.visitor = visitor;
    }

    public final synchronized void stop() {
        this.depth = 0;
        this.builder.stack.removeAllElements();
    }

    public final void startDocument() {
        this.depth = 0;
    }

    public final void endDocument() {
    }

    public final synchronized void startElement(String name, Attributes attributes) {
        if (this.depth > 0) {
            Hashtable attrs = new Hashtable();
            for (int i = 0; i < attributes.getLength(); ++i) {
                attrs.put(attributes.getQName(i), attributes.getValue(i));
            }
            this.builder.pushElement(name, this.depth, attrs, null);
        } else {
            // the stream header: XmppConnection waits for it before the features
            Listener2.registerListener(new TypeOne());
        }
        ++this.depth;
    }

    public final synchronized void characters(char[] cs, int start, int length) {
        if (!this.builder.stack.isEmpty()) {
            ((XmlElement) this.builder.stack.peek()).appendText(new String(cs, start, length));
        }
    }

    public final synchronized void endElement(String name) {
        --this.depth;
        if (this.depth > 0) {
            this.builder.popElement(this.depth);
            if (this.depth == 1) {
                this.visitor.visit(this.builder.getRoot());
            }
        }
    }
}
