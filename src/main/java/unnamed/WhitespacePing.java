package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Whitespace ping XMPP stanza
 */
public final class WhitespacePing extends TreeNode {

    /**
     * Create XmlElement
     * @return Node
     */
    public final XmlElement createNode() {
        // This stanza has no element tree; write sends its content directly.
        return null;
    }

    /**
     * Write to stream
     * @param writer Writer
     * @throws java.io.IOException
     */
    public final void write(OutputStreamWriter writer)
            throws IOException {
        // A single newline, which XMPP accepts between stanzas.
        writer.write("\n");
    }

}
