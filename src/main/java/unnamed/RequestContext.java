/*
 * Builds a service discovery info query as an iq element: the stanza attributes, a disco#info
 * query with its node, one identity child per ClientInfo and one feature child per QueryBuilder,
 * then any pending error. It defaults to type 1, which createNode writes as get.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class RequestContext extends IqStanza {
    public String node = null;
    public Vector identities = null;
    private Vector features = null;

    public RequestContext() {
        super(1);
    }

    public final XmlElement createNode() {
        XmlElement iq = new XmlElement("iq");
        iq.setAttribute("id", this.name);
        iq.setAttribute("to", this.to);
        iq.setAttribute("from", this.from);
        // Type 1 maps to get, 2 to set, 4 to result and 3 to error; -1 or any other value leaves
        // the type attribute out.
        if (this.type != -1) {
            if (1 == this.type) {
                iq.setAttribute("type", "get");
            } else if (2 == this.type) {
                iq.setAttribute("type", "set");
            } else if (4 == this.type) {
                iq.setAttribute("type", "result");
            } else if (3 == this.type) {
                iq.setAttribute("type", "error");
            }
        }

        XmlElement query = new XmlElement("query");
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        query.setAttribute("node", this.node);
        iq.addChild(query);
        if (this.identities != null) {
            Enumeration identityList = this.identities.elements();

            while (identityList.hasMoreElements()) {
                ClientInfo identity = (ClientInfo) identityList.nextElement();
                XmlElement identityNode = new XmlElement("identity");
                identityNode.setAttribute("category", identity.category);
                identityNode.setAttribute("name", identity.name);
                identityNode.setAttribute("type", identity.type);
                query.addChild(identityNode);
            }
        }

        if (this.features != null) {
            Enumeration featureList = this.features.elements();

            while (featureList.hasMoreElements()) {
                QueryBuilder feature = (QueryBuilder) featureList.nextElement();
                XmlElement featureNode = new XmlElement("feature");
                featureNode.setAttribute("var", feature.var);
                query.addChild(featureNode);
            }
        }

        // Runs last so that, when an error is set, it replaces the type attribute with error and
        // appends the error after the query.
        this.writeError(iq);
        return iq;
    }

    /**
     * The returned feature is not stored; it appears in createNode only after it is passed to
     * addFeature.
     */
    public final QueryBuilder newFeature() {
        return new QueryBuilder(this);
    }

    public final void addFeature(QueryBuilder feature) {
        if (this.features == null) {
            this.features = new Vector();
        }

        this.features.addElement(feature);
    }
}
