/*
 * Routes each incoming XmlElement to a handler chosen by its element name, from a table filled
 * once in the constructor. dispatch looks up the name and calls process on the matching handler;
 * names with no entry are silently ignored.
 */
package unnamed;

import java.util.Hashtable;

public final class ProtocolDispatcher {
    private Hashtable handlers = new Hashtable();

    public ProtocolDispatcher() {
        handlers.put("features", new FeaturesParser());

        // SASL
        handlers.put("success", new SuccessHandler());
        handlers.put("failure", new SaslFailureHandler());
        handlers.put("abort", new ElementWriter());
        handlers.put("challenge", new NamespaceHandler());
        handlers.put("response", new NamespaceWriter());

        handlers.put("iq", new StanzaDispatcher());
        handlers.put("message", new MessageParser());
        handlers.put("presence", new PresenceParser());
        handlers.put("error", new StanzaErrorParser());
    }

    public final void dispatch(final XmlElement el) {
        // Every stored handler must implement Listener2, or this cast throws ClassCastException.
        final Listener2 p = (Listener2)handlers.get(el.getName());

        // p == null if the element is not recognized
        if(p != null) {
            p.process(el);
        }
    }
}
