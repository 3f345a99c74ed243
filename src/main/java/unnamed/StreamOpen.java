/*
 * Writes the opening stream tag of a jabber:client stream straight to a writer, preceded by the
 * XML declaration. No closing tag is written.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;

public final class StreamOpen extends TreeNode {
	private String to = null;
	private String from = null;
	private String lang = null;
	public String version = null;
	private boolean xmlDeclaration = true;

	public StreamOpen(String to) {this(true, to);}

	/**
	 * Only the domain is kept, as the to attribute, and the declaration flag is set to true.
	 */
	private StreamOpen(boolean secure, String domain) {
		this.to = domain;
		this.xmlDeclaration = true;
	}

	/**
	 * Returns null, so output goes through write instead.
	 */
	public final XmlElement createNode() {return null;}

	public final void write(OutputStreamWriter stream) throws IOException {
		if (this.xmlDeclaration) {
			stream.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		stream.write ("<stream:stream xmlns=\"jabber:client\" ");
		stream.write ("xmlns:stream=\"http://etherx.jabber.org/streams\"");
		if (null != this.to) {
			stream.write (" to=\"");
			stream.write (this.to);
			stream.write ("\"");
		}
		// version is public and is written only if a caller set it before write.
		if (null != this.version) {
			stream.write (" version=\"");
			stream.write (this.version);
			stream.write ("\"");
		}
		stream.write (">");
	}
}
