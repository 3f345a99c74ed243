package unnamed;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Base for handlers that take over the event stream from the element described by trigger. Only
 * contextStack is created in the constructor; elementStack is set where it is declared.
 */
public abstract class AbstractXmlHandler implements XmlEventListener {
    /** All types of parsed tags */
    protected final Stack elementStack = new Stack();
    
    /**
     * Different context of contents of parsed tags.
     */
    protected Stack contextStack;

    /** The path (and attributes) of the element from which this handler takes over the stream. */
    protected NameValueSet trigger;
    
    /**
     * Returns the path of the element from which this handler takes over the stream.
     */
    public abstract NameValueSet getTrigger();

    
    public AbstractXmlHandler() {
        this.contextStack = new Stack();
    }


    /**
     * Handles start tag, when all attributes are parsed.
     * 
     * @param qName
     *          Type of tag.
     * @param depth
     *          Depth of the tag in the stream.
     * @param atts
     *          Map filled with pairs of (AttributeName->AttributeValue)
     */
    public abstract void startElement(String qName, int depth, Hashtable atts) throws XmlParserException;

    /**
     * Handles the end tag of qName at the given depth in the stream.
     */
    public abstract void endElement(String qName, int depth) throws XmlParserException;

    /**
     * Handles parsed text inside of tags.
     */
    public abstract void characters(char[] ch, int start, int length) throws XmlParserException;
}
