/*
 * Runs a SAX parser over the reader and forwards each start tag to the builder with its
 * attributes, keyed by qualified name, and its nesting depth. Text goes to the element on top of
 * the builder's stack, and each end tag pops at the matching depth.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document from a reader into the elements of an XmlBuilder (JSR-172 SAX).
 */
final class XmlContentParser extends DefaultHandler {

    private final Reader reader;
    private final XmlBuilder builder;
    private int depth;

    XmlContentParser(Reader reader, XmlBuilder builder) {
        this.reader = reader;
        this.builder = builder;
    }

    final void parse() throws XmlParserException, IOException {
        try {
            // I/O errors pass through unchanged; any other failure, from parser setup or malformed
            // XML, becomes XmlParserException.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), this);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlParserException();
        }
    }

    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        Hashtable attrs = new Hashtable();
        for (int i = 0; i < attributes.getLength(); i++) {
            attrs.put(attributes.getQName(i), attributes.getValue(i));
        }
        // The root is pushed at depth 0 and its children at 1. endElement decrements first, so
        // each pop gets the same depth as its push.
        builder.pushElement(qName, depth++, attrs, null);
    }

    public final void characters(char[] ch, int start, int length) {
        // Text arriving while the stack is empty is dropped. SAX may split one text node over
        // several calls, and each piece is appended.
        if (!builder.stack.isEmpty()) {
            ((XmlElement) builder.stack.peek()).appendText(new String(ch, start, length));
        }
    }

    public final void endElement(String uri, String localName, String qName) {
        builder.popElement(--depth);
    }
}
