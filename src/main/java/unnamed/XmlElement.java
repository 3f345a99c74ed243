/*
 * Builds and reads a tree of XML elements, each with a name, attributes in a Hashtable, children
 * in a Vector, and content that is a String, a StringBuffer while text is being appended, or a
 * NamedValue naming a file. getText turns a StringBuffer into a String and keeps it. writeTo
 * streams the tree to a writer, base64-encoding file content, while toString builds it in memory
 * through appendTo and leaves file content out. Content kinds are told apart by exact Class
 * comparison against classes looked up by name on first use.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class XmlElement
{
	private String name;
	private Hashtable attributes;
	private Object content;
	private Vector children;

	public static String escape(String str)
	{
		// Ampersand is replaced first, so the ampersands that later entity replacements add are
		// not escaped again.
		int[]    chars = {'&',     '<',    '>',    '"',      '\''};

                String[] repls = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

		int at;
		for (int i=0; (str != null)&&(i < chars.length); ++i) {
			int pos = 0;

			while( (at = str.indexOf(chars[i], pos)) != -1) {
				str = str.substring(0, at) +
					repls[i] +
					str.substring(at + 1);
				// Searching resumes after the inserted entity, otherwise the "&" of "&amp;" would
				// be found again without end: "a<b&c" becomes "a<b&amp;c", then "a&lt;b&amp;c".
				pos = at + repls[i].length();
			}
		}

		return str;
	}

	public XmlElement(String name) {
		this.attributes = new Hashtable();
		this.children = new Vector();

		// A null name is refused because every search by name calls equals on the children's
		// names.
		if (name == null)
			throw new IllegalArgumentException("null name for XmlElement") ;

		this.name = name;
	}

	public XmlElement(String name, String content) {
		this(name);
		this.content = content;
	}

	// Sets
	public final void setAttribute(String name, String value)
	{
		// Pairs with a null name or value are ignored; a repeated name replaces the earlier value.
		if (name != null && value != null)
			attributes.put(name, value);
	}

	public final void setText(String value) {
		this.content = value;
	}

	public final void setFileContent(NamedValue namedValue) {
		this.content = namedValue;
	}

	public final void appendText(String text)
	{
		StringBuffer contentBuf;
		Class     contentCls;

		// Null content starts a new buffer, String content is copied into one, and a StringBuffer
		// is appended in place; NamedValue or any other content throws IllegalStateException.
		if (content == null)
			contentBuf = new StringBuffer(text.length());

		else if ( (contentCls = content.getClass()) ==
			  (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass) ) {
			String content2 = (String)this.content;
			contentBuf = new StringBuffer(content2.length() +
						      text.length());
			contentBuf.append(content2);

		} else if (contentCls ==
			   (stringBufferClass == null ? (stringBufferClass = loadClass("java.lang.StringBuffer")) : stringBufferClass))
			contentBuf = (StringBuffer)this.content;
		else
			throw new IllegalStateException("Cannot append string to binary content");

		contentBuf.append(text);

		content = contentBuf;
	}

	public final void addChild(XmlElement child) {
		// Always inserts at the end, so children keep the order they were added in; a null child
		// is ignored.
		if (child != null)
			insertChild(child, children.size());
	}

	private boolean insertChild(XmlElement child, int at)
	{
		if (child == null)
			return false;

		try {
			children.insertElementAt (child, at);

		} catch (ArrayIndexOutOfBoundsException th) {
			return false;
		}

		return  true;
	}

	//-------------------------------
	// Gets
	//-------------------------------
	public final String getName()
	{
		return this.name;
	}

	public final String getAttribute(String name) {
		return (name != null) ? (String)attributes.get(name) : null;
	}

	public final String getText()
	{
		if (this.content == null)
			return null;

		Class cls;
		if ( (cls = this.content.getClass()) ==
		     (stringBufferClass == null ? (stringBufferClass = loadClass("java.lang.StringBuffer")) : stringBufferClass) ) {
			StringBuffer contentBuf = (StringBuffer)this.content;
			String content = contentBuf.toString();
			// The built String replaces the buffer, so later calls skip the conversion until
			// appendText makes a new buffer.
			this.content = content;

			return content;
		}

		if ( cls == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass))
			return (String)this.content;

		// File content has no text and yields null like an unknown content type; writeTo relies on
		// that null to stream the file instead.
		if ( cls == (namedValueClass == null ? (namedValueClass = loadClass("unnamed.NamedValue")) : namedValueClass))
			return null;

		return null;
	}

	public final int getChildCount() {
		return this.children.size();
	}

	public final XmlElement getChild(int at)
	{
		try {
			return (XmlElement)children.elementAt(at);
		} catch (ArrayIndexOutOfBoundsException th) {
			return null;
		}
	}

	public final Vector getChildrenByName(String name)
	{
		Vector subset = new Vector();
		Enumeration c = children.elements();
		XmlElement child;

		// Only direct children are searched; getAllChildrenByName walks the whole subtree.
		while (c.hasMoreElements()) {
			if ((child = (XmlElement)c.nextElement()).name.equals(name))
				subset.addElement(child);
		}

		return subset;
	}

	public final XmlElement getFirstChild()
	{
		XmlElement child = null;

		if (!children.isEmpty())
			child = (XmlElement)children.elementAt(0);

		return child;
	}

	public final XmlElement findChild(String name)
	{
		XmlElement child = null;

		Enumeration c = children.elements();
		XmlElement child2;
		while (c.hasMoreElements()) {
			if ((child2 = (XmlElement)c.nextElement()).
			    name.equals(name)) {
				child = child2;
				break;
			}
		}

		return child;
	}

	public final String getChildText(String name) {
		XmlElement child;
		return (child = findChild(name)) != null
			? child.getText()
			: null;
	}

	public final boolean getBoolean(String name) {
		String value;
		// Only the exact texts "1" and "true" count as true; a missing child or any other text,
		// "TRUE" included, is false.
		return (value = getChildText(name)) != null
			? ("1".equals (value) || "true".equals(value))
			: false;
	}

	public final long getLong(String name, long defaultValue)
	{
		String value = getChildText(name);

		long result = defaultValue;
		// A missing child gives defaultValue, but text that is not a decimal long makes
		// Long.parseLong throw NumberFormatException.
		if (value != null )
			result = Long.parseLong(value);

		return result;
	}

	public final Date getDate(String name) {
		String dateStr = getChildText(name);
		return (dateStr != null) ? new Date(MiscUtil.parseDate(dateStr)) : null;
	}

	public final Vector getAllChildrenByName(String name) {
		Vector subset = new Vector();
		return collectByName(children, subset, name);
	}

	public final Vector getChildList() {
		// Returns the live Vector, so changes to it change this element's children.
		return this.children;
	}

	public final Vector getChildTexts(String name)
	{
		Vector subset = new Vector();
		Vector children = this.children;
		int n = children.size();
		XmlElement child;

		for (int i=0; i < n; ++i)
			if ( (child = (XmlElement)children.elementAt(i)).name.equals(name))
				subset.addElement(child.getText());

		return subset;
	}

	//-------------------------------
	// Private methods
	//-------------------------------
	private Vector collectByName(Vector children, Vector result, String name)
	{
		int n = children.size();
		for (int i=0; i < n; ++i) {
			XmlElement child;

			// Preorder: a match is added before any matches among its own descendants.
			if ( (child = (XmlElement)children.elementAt(i)).name.equals(name))
				result.addElement(child);

			if ( child.children.size() > 0)
				collectByName(child.children, result, name);
		}

		return result;
	}

	public final String toString() {
		int at = -1;
		StringBuffer buf = new StringBuffer();
		appendTo(buf, at);

		return buf.toString();
	}

	public final void writeTo(OutputStreamWriter os)
	{
		try {
			os.write('<');
			os.write(name);

			Enumeration a = attributes.keys();
			String key;
			String value;

			// Attributes come out in the Hashtable's enumeration order, not the order they were
			// set.
			while (a.hasMoreElements()) {
				key = (String)a.nextElement();
				value   =
					(String)attributes.get(key);
				os.write(' ');
				os.write(key);
				os.write("=\"");
				os.write(escape(value));
				os.write('"');
			}

			// Self-closing only when there is neither content nor children; empty text still gives
			// an open and a close tag.
			if ((content == null) &&
			    (children.isEmpty())) {
				os.write("/>");
			} else {
				os.write(">");
				if (content != null) {
					String text;
					if ( (text = getText()) != null)
						os.write(escape(text));

					else {
						Class cls;
						if ( (cls = content.getClass())
						     == (namedValueClass == null ? (namedValueClass = loadClass("unnamed.NamedValue")) : namedValueClass)) {
							NamedValue blob =
								(NamedValue)
								content;

							// File content is read from the URL in blob.name in 1024-byte pieces
							// and written base64-encoded; the encoder is flushed, not closed, so
							// the writer stays open for the closing tag.
							Base64EncoderStream
								base64Encoder =
								new Base64EncoderStream
								(os, 4096);

							FileConnection fc = null;
							InputStream in = null;
							try {
								fc = (FileConnection)
									Connector.open(blob.name, Connector.READ);

								in = fc.openInputStream();

								byte b[]
									= new byte[1024];

								int n;
								while ( (n = in.read(b)) != -1)
									base64Encoder.write(b, 0, n);

								base64Encoder.flush();

							} finally {
								IoUtils.closeInput(in);
								IoUtils.closeConnection(fc);
							}
						}
					}
				}

				if (!children.isEmpty()) {
					XmlElement child;

					Enumeration c = children.elements();
					while (c.hasMoreElements()) {
						child = (XmlElement)c.nextElement();
						child.writeTo(os);
					}
				}

				os.write("</");
				os.write(name);
				os.write('>');
			}

		} catch (Throwable th) {
			// Rethrowing through sneakyThrow lets an IOException from the writer reach the caller
			// though writeTo declares none.
			throw sneakyThrow(th);
		}
	}

	private boolean appendTo(StringBuffer buf, int limit)
	{
		// When the buffer has already reached the limit, "..." marks the cut and false tells the
		// caller to stop; each enclosing element then adds its own "...".
		if ( (limit != -1) &&
		     (buf.length() >= limit) ) {
			buf.append("...");
			return false;
		}

		buf.append('<');
		buf.append(name);
		Enumeration a = attributes.keys();
		String key;
		String value;

		while (a.hasMoreElements()) {
			key = (String)a.nextElement();
			value   =
				(String)attributes.get(key);
			buf.append(' ');
			buf.append(key);
			buf.append("=\"");
			buf.append(XmlEscaper.escapeXml(value));
			buf.append('"');
		}

		String text = getText();

		if ((text == null) && (children.isEmpty())) {
			buf.append("/>");

		} else {
			buf.append(">");
			if (text != null) {
				// Escaped text that would reach the limit is left out entirely rather than cut.
				if ( (text = XmlEscaper.escapeXml(text)) != null &&
				     (limit != -1) &&
				     (buf.length() + text.length() >= limit)) {
					buf.append("...");
					return false;
				}

				buf.append(text);
			}

			if (!children.isEmpty()) {
				XmlElement child;

				Enumeration c = children.elements();
				while (c.hasMoreElements())
					if ( !(child = (XmlElement)c.nextElement()).
					     appendTo(buf, limit)) {
						buf.append("...");
						return false;
					}
			}

			buf.append("</");
			buf.append(name);
			buf.append('>');
		}

		// False once the output has reached the limit, so parents stop adding further children.
		return (limit == -1) || (buf.length() < limit);
	}

	public final void removeChild(String name)
	{
		// Only the first child with the name is removed; the match is collected first so the
		// Vector is not changed while it is being enumerated.
		Vector children = new Vector();

		Enumeration c = this.children.elements();
		XmlElement child;
		while (c.hasMoreElements()) {
			if ( (child = (XmlElement)c.nextElement()).
			     name.equals(name)) {
				children.addElement(child);
				break;
			}
		}

		c = children.elements();
		while (c.hasMoreElements()) {
			child = (XmlElement)c.nextElement();
			this.children.removeElement(child);
		}
	}

	//---------------------------------------
	// Content classes, loaded on first use
	//---------------------------------------
	private static Class stringClass;
	private static Class stringBufferClass;
	private static Class namedValueClass;

	private static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException th) {
			// A missing class surfaces as NoClassDefFoundError, which needs no declaration.
			throw new NoClassDefFoundError(th.getMessage());
		}
	}

	// Rethrows any throwable unchanged, checked ones included
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T lets a checked throwable pass without a throws clause at the caller; the
		// RuntimeException return type lets callers write throw sneakyThrow(th), though the method
		// never returns.
		throw (T) thrown;
	}

}
