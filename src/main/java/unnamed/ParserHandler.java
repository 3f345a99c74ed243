package unnamed;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Builds the elements of an XMPP stream and hands each top-level one (a child of
 * &lt;stream:stream&gt;) to the visitor once it is complete. The parse goes on over a stream
 * restart (after SASL success): stop() ends the current stream and the next header opens a new one.
 * The vCard of an answer that a StreamChannel waits for (the answer's id finds it in the
 * MessageCache) goes to a VCardParser instead, which streams its photo to the channel.
 */
public final class ParserHandler implements XmlContentHandler {
    private final Visitor visitor;
    private final XmlBuilder builder = new XmlBuilder();
    private int depth = 0;
    private final VCardParser vcardParser = new VCardParser();
    /** The parser that gets the elements from the one its trigger's path names to its end, or null */
    private AbstractXmlHandler handler = null;

    public ParserHandler(Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Resetting depth makes the next startElement count as a new stream header; half-built
     * elements and any vCard handler are dropped.
     */
    public final synchronized void stop() {
        this.depth = 0;
        this.builder.stack.removeAllElements();
        this.handler = null;
    }

    public final void startDocument() {
        this.depth = 0;
    }

    public final void endDocument() {
    }

    public final synchronized void startElement(String name, Attributes attributes) throws XmlParseException {
        // Depth 0 is the stream header, which is never pushed, so the builder's root is always a
        // top-level stanza at depth 1.
        if (this.depth > 0) {
            Hashtable attrs = new Hashtable();
            for (int i = 0; i < attributes.getLength(); ++i) {
                attrs.put(attributes.getQName(i), attributes.getValue(i));
            }
            // The trigger is checked only at its path's last index; with a path of 3 names, only
            // elements at depth 2 can start the vCard handler.
            if (this.handler == null && this.depth == this.vcardParser.getTrigger().names.length - 1) {
                this.handler = vcardHandler(name);
            }
            if (this.handler != null) {
                try {
                    this.handler.startElement(name, this.depth, attrs);
                } catch (XmlParserException e) {
                    throw new XmlParseException(e);
                }
            } else {
                this.builder.pushElement(name, this.depth, attrs, null);
            }
        } else {
            // the stream header: XmppConnection waits for it before the features
            Listener2.registerListener(new StreamStarted());
        }
        // Incremented after handling, so an element's children see a depth one higher than the
        // element did.
        ++this.depth;
    }

    /**
     * The VCardParser for the element of that name when its trigger's path leads to it and the
     * stanza's id finds a StreamChannel, as XmppConnection.onResult finds the handler; else null.
     */
    private AbstractXmlHandler vcardHandler(String name) {
        String[] path = this.vcardParser.getTrigger().names;
        XmlElement stanza = (XmlElement) this.builder.stack.firstElement();
        if (!path[this.depth].equals(name) || !path[this.depth - 1].equals(stanza.getName())) {
            return null;
        }
        RequestWaiter waiter = MessageCache.getInstance().getEntry(stanza.getAttribute("id"));
        if (waiter == null || !(waiter.getHandler() instanceof StreamChannel)) {
            return null;
        }
        this.vcardParser.setListener((StreamChannel) waiter.getHandler());
        return this.vcardParser;
    }

    public final synchronized void characters(char[] cs, int start, int length) throws XmlParseException {
        if (this.handler != null) {
            try {
                this.handler.characters(cs, start, length);
            } catch (XmlParserException e) {
                throw new XmlParseException(e);
            }
        } else if (!this.builder.stack.isEmpty()) {
            ((XmlElement) this.builder.stack.peek()).appendText(new String(cs, start, length));
        }
    }

    public final synchronized void endElement(String name) throws XmlParseException {
        // Decrementing first gives endElement the same depth its matching startElement had.
        --this.depth;
        if (this.handler != null) {
            try {
                this.handler.endElement(name, this.depth);
            } catch (XmlParserException e) {
                throw new XmlParseException(e);
            }
            // The handler is released when the element at the trigger depth closes, so later
            // siblings go back to the builder.
            if (this.depth == this.handler.getTrigger().names.length - 1) {
                this.handler = null;
            }
        } else if (this.depth > 0) {
            this.builder.popElement(this.depth);
            // Closing at depth 1 means a whole top-level stanza is built and goes to the visitor.
            if (this.depth == 1) {
                this.visitor.visit(this.builder.getRoot());
            }
        }
    }
}
