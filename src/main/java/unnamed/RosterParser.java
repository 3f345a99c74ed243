/*
 * Parses a roster query reply, selected by the stream/iq/query trigger with the jabber:iq:roster
 * namespace. startElement sets the nesting flags and captures each item's attributes, characters
 * gathers group text, and endElement turns a finished item into a Contact2 for the listener and
 * calls notifyDone when the query closes. With a ResultCollector as the listener, its
 * waitForResult therefore returns all items once the query ends.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RosterParser extends AbstractXmlHandler {
    private boolean initialized = false;
    private boolean inQuery = false;
    private boolean inItem = false;
    private boolean inGroup = false;
    private StringBuffer groupBuffer = null;
    private Stanza listener = null;
    private String ask = null;
    private String jid = null;
    private String nickname = null;
    private String subscription = null;
    private Vector groups = null;

    public RosterParser() {
        if (!this.initialized) {
            String[] path = new String[]{"stream", "iq", "query"};
            Hashtable attributes = new Hashtable();
            attributes.put("xmlns", "jabber:iq:roster");
            this.trigger = new NameValueSet(path, attributes);
            this.initialized = true;
        }
    }

    public final void startElement(String s, int depth, Hashtable h) {
        if ("query".equals(s)) {
            this.inQuery = true;
            if (this.listener != null) {
            }
        } else if (this.inQuery && "item".equals(s)) {
            this.inItem = true;
            this.ask = (String)h.get("ask");
            this.jid = (String)h.get("jid");
            this.nickname = (String)h.get("name");
            this.subscription = (String)h.get("subscription");
        } else if (this.inItem && "group".equals(s)) {
            this.inGroup = true;
            this.groups = new Vector();
        }

        // Every start pushes and every end pops the element name, keeping the inherited context
        // stack in step with the nesting.
        super.contextStack.push(s);
    }

    public final void endElement(String elem, int depth) {
        if ("query".equals(elem)) {
            this.inQuery = false;
            if (this.listener != null) {
                this.listener.notifyDone();
            }
        } else {
            String[] groups;
            if (this.inItem && "item".equals(elem)) {
                this.inItem = false;
                if (this.listener != null) {
                    // Subscription both maps to 1, from to 2, to to 5, none to 3, remove to 4, and
                    // a missing or unknown value stays -1.
                    int status = -1;
                    if ("both".equals(this.subscription)) {
                        status = 1;
                    } else if ("from".equals(this.subscription)) {
                        status = 2;
                    } else if ("to".equals(this.subscription)) {
                        status = 5;
                    } else if ("none".equals(this.subscription)) {
                        status = 3;
                    } else if ("remove".equals(this.subscription)) {
                        status = 4;
                    }

                    if (this.groups != null) {
                        groups = new String[this.groups.size()];
                        this.groups.copyInto(groups);
                    }

                    // Without ask, none gives Contact2 state 2 and both, to, remove or unknown
                    // give 3; an ask attribute or a from subscription gives 1. For example
                    // subscription both with no ask yields 3, while none with ask set yields 1.
                    if (this.ask == null && status == 3) {
                        this.listener.addResult(new Contact2(-1L, this.jid, this.nickname, null, 2, null, null, null, true));
                    } else if (this.ask == null && status != 3 && status != 2) {
                        this.listener.addResult(new Contact2(-1L, this.jid, this.nickname, null, 3, null, null, null, true));
                    } else {
                        this.listener.addResult(new Contact2(-1L, this.jid, this.nickname, null, 1, null, null, null, true));
                    }
                }

                // Cleared after each item so a later item lacking an attribute does not inherit
                // the previous one's value.
                this.ask = null;
                this.jid = null;
                this.nickname = null;
                this.subscription = null;
                this.groups = null;
            } else if (this.inGroup && "group".equals(elem)) {
                this.inGroup = false;
                // An empty group element leaves groupBuffer null, so no name is added for it.
                if (this.groupBuffer != null) {
                    this.groups.addElement(this.groupBuffer.toString());
                }

                this.groupBuffer = null;
            }
        }

        super.contextStack.pop();
    }

    public final void characters(char[] buf, int offset, int length) {
        if (this.inGroup) {
            if (this.groupBuffer == null) {
                this.groupBuffer = new StringBuffer();
            }

            // Text may arrive in several chunks; appending joins them into one group name.
            this.groupBuffer.append(buf, offset, length);
        }
    }

    public final NameValueSet getTrigger() {
        return this.trigger;
    }

    public final void setListener(Stanza listener) {
        this.listener = listener;
    }
}
