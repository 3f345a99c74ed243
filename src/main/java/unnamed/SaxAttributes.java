/*
 * Implements SAX Attributes over three parallel vectors, where position i in names, types and
 * values describes one attribute. addAttribute appends to all three, which keeps the positions
 * aligned. Lookups work by qualified name or index only: the namespace-based variants return -1 or
 * null, and the local name is the qualified name.
 */
package unnamed;

import java.util.Vector;

import org.xml.sax.Attributes;

public final class SaxAttributes implements Attributes {
    private Vector names = new Vector();

    private Vector types = new Vector();

    private Vector values = new Vector();
    
    public SaxAttributes() {
    }

    /**
     * Vector.indexOf returns the first match, so when a qName is repeated the later entries are
     * reachable only by index.
     */
    public final int getIndex(String qName) {
        return this.names.indexOf(qName);
    }

    public final int getIndex(String uri, String localname) {
        return -1;
    }

    public final int getLength() {
        return this.names.size();
    }

    public final String getLocalName(int index) {
        // Indexes outside 0 to length-1 throw IndexOutOfBoundsException instead of returning null.
        if (index < 0 || this.names.size() <= index) {
            throw new IndexOutOfBoundsException("Attribute index not valid.");
        }
        return (String) this.names.elementAt(index);
    }

    public final String getQName(int index) {
        if (index < 0 || this.names.size() <= index) {
            throw new IndexOutOfBoundsException("Attribute index not valid.");
        }
        return (String) this.names.elementAt(index);
    }

    public final String getType(int index) {
        if (index < 0 || this.types.size() <= index) {
            throw new IndexOutOfBoundsException("Attribute index not valid.");
        }
        return (String) this.types.elementAt(index);
    }

    public final String getType(String qName) {
        // An unknown qName yields null rather than an exception.
        int idx = this.names.indexOf(qName);
        if (idx == -1) {
            return null;
        }
        return (String) this.types.elementAt(idx);
    }

    public final String getType(String uri, String localName) {
        return null;
    }

    public final String getURI(int index) {
        return null;
    }

    public final String getValue(int index) {
        if (index < 0 || this.values.size() <= index) {
            throw new IndexOutOfBoundsException("Attribute index not valid.");
        }
        return (String) this.values.elementAt(index);
    }

    public final String getValue(String qName) {
        int idx = this.names.indexOf(qName);
        if (idx == -1) {
            return null;
        }
        return (String) this.values.elementAt(idx);
    }

    public final String getValue(String uri, String localName) {
        return null;
    }

    /**
     * Helper method for filling up fields.
     */
    public final void addAttribute(String qName, String type, String value) {
        // No duplicate check is made, and the order of calls fixes the index order seen by
        // getLength and the index getters.
        this.names.addElement(qName);
        this.types.addElement(type);
        this.values.addElement(value);
    }
}
