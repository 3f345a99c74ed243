/*
 * Copies a stanza's text into a new item's challenge field and registers that item through
 * Listener2.
 */
package unnamed;

public final class NamespaceHandler extends Listener2 {
    public final void process(XmlElement stanza) {
        DefaultSizedItem namespace = new DefaultSizedItem();
        stanza.getAttribute("xmlns");
        String category = stanza.getText();
        namespace.challenge = category;
        Listener2.registerListener(namespace);
    }
}
