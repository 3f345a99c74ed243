package unnamed;

import java.util.Hashtable;
import java.util.Stack;

public abstract class AbstractXmlHandler implements XmlEventListener {
    /** All types of parsed tags */
    protected final Stack elementStack = new Stack();
    
    /**
     * Different context of contents of parsed tags.
     */
    protected Stack contextStack;

    /** Builder which is responsible for creating context objects. */
    protected NameValueSet builder;
    
    /**
     * Returns current NameValueSet builder.
     */
    public abstract NameValueSet getBuilder();

    
    public AbstractXmlHandler() {
        this.contextStack = new Stack();
    }


    /**
     * Handles start tag, when all attributes are parsed.
     * 
     * @param qName
     *          Type of tag.
     * @param attCount
     *          Amount of attributes.
     * @param atts
     *          Map filled with pairs of (AttributeName->AttributeValue)
     */
    public abstract void startElement(String qName, int attCount, Hashtable atts) throws XmlParserException;

    public abstract void endElement(String qName, int level) throws XmlParserException;

    /**
     * Handles parsed text inside of tags.
     */
    public abstract void characters(char[] ch, int start, int length) throws XmlParserException;
}
