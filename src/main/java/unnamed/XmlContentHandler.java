/*
 * SAX-style parse callbacks for document and element boundaries and for character runs; the
 * element and text callbacks may throw XmlParseException.
 */
package unnamed;

import org.xml.sax.Attributes;

public interface XmlContentHandler
{
    void startElement(String line, Attributes headers) throws XmlParseException;

    void characters(char[] cs, int i, int j) throws XmlParseException;

    void endElement(String line) throws XmlParseException;

    void startDocument();

    void endDocument();
}
