/*
 * SAX exception with an empty message that keeps the wrapped XmlParserException.
 */
package unnamed;

import org.xml.sax.SAXException;

public final class XmlParseException extends SAXException {

	private XmlParserException details = null;

	public XmlParseException(XmlParserException e) {
		super("");
		this.details = e;
	}
}
