/*
 * A tree node that builds no XmlElement and writes only the closing stream tag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;

public final class StreamFooter extends TreeNode {
	
	public final XmlElement createNode() {
		return null;
	}
	
	public final void write(OutputStreamWriter writer)
	throws IOException {
		writer.write("</stream:stream>");
	}
}
