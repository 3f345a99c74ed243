/*
 * Callbacks from a streaming XML parser for element starts and ends with nesting depth, and
 * character data as a buffer slice.
 */
package unnamed;

import java.util.Hashtable;

public interface XmlEventListener {
    public abstract void startElement(String elementName, int depth, Hashtable attributes) throws XmlParserException;

    public abstract void endElement(String elementName, int depth) throws XmlParserException;

    public abstract void characters(char[] buffer, int start, int len) throws XmlParserException;
}
