/*
 * Builds the client's entity-capabilities data for XMPP. A static initializer sorts the feature
 * list, then hashes an identity-plus-features string with SHA-1 and Base64 into capsHash.
 * createPresence puts that hash into the presence caps element. buildStanza answers a disco query
 * for a node by checking it against the hash and the marker nodes under the same URI.
 */
package unnamed;

import java.util.Vector;

public final class CapsInfo {

    private static final String[] markers = { "mobi", "loc-1", "vim-1" };

    private static String[] features = { "http://jabber.org/protocol/caps", "http://jabber.org/protocol/disco#info",
	    "http://jabber.org/protocol/disco#items", "http://jabber.org/protocol/geoloc", "jabber:iq:privacy",
	    "jabber:x:data", "jabber:x:event", "urn:ietf:params:xml:ns:xmpp-bind", "urn:ietf:params:xml:ns:xmpp-session",
	    "urn:ietf:params:xml:ns:xmpp-sasl", "jabber:iq:version" };

    private static String capsHash = null;

    static {
	// insertion sort of the feature list
	for (int i = 1; i < features.length; ++i) {
	    String feature = features[i];
	    int j = i;
	    while (j > 0 && features[j - 1].compareTo(feature) > 0) {
		features[j] = features[j - 1];
		j--;
	    }
	    features[j] = feature;
	}

	StringBuffer buf = new StringBuffer();

	// identity: category/type/lang/name
	buf.append("client");
	buf.append('/');
	buf.append("phone");
	buf.append('/');
	buf.append("");
	buf.append('/');
	buf.append("PhoneMessenger");
	buf.append('<');

	for (int i = 0; i < features.length; ++i) {
	    buf.append(features[i]);
	    buf.append('<');
	}

	// The hash covers the features in order, so the sort above matters. The string is
	// client/phone//PhoneMessenger< followed by each sorted feature and <.
	String verString = buf.toString();
	// If encoding or hashing throws, capsHash stays null.
	try {
	    byte[] sha1 = MiscUtil.sha1(verString.getBytes("UTF-8"));
	    capsHash = new String(MiscUtil.base64Encode(sha1));
	} catch (Exception ignored) {
	}
    }

    private CapsInfo() {
    }

    public static CapsElement createPresence(Encrypted capabilities) {
	CapsElement capsExtension = new CapsElement();
	capsExtension.version = capsHash;
	capsExtension.node = "http://messenger.example/";
	capsExtension.hash = "sha-1";

	StringBuffer buf = new StringBuffer();
	buf.append("mobi");
	// The extensions list always starts with mobi, and loc-1 is appended only when location is
	// supported.
	if (capabilities.isLocationSupported()) {
	    buf.append(' ');
	    buf.append("loc-1");
	}
	capsExtension.extensions = buf.toString();

	return capsExtension;
    }

    public static RequestContext buildStanza(String id, String node, String from) {
	RequestContext result = new RequestContext();
	result.name = id;
	// The reply is addressed back to the sender of the query.
	result.setTo(from);

	// A null node, a marker node or the hash node gets type 4 with the client identity. Any other
	// node gets type 3 with an item-not-found, cancel error.
	if (node == null || isMarker(node) || matchesHash(node)) {
	    result.setType(4);

	    result.node = node;

	    ClientInfo identity = new ClientInfo(result);
	    identity.category = "client";
	    identity.type = "phone";
	    identity.name = "PhoneMessenger";
	    if (result.identities == null) {
		result.identities = new Vector<ClientInfo>();
	    }
	    result.identities.addElement(identity);

	    // A null node gets both an entry naming the node itself, with a null var, and the full
	    // sorted feature list. A marker node gets only the first, and the hash node only the
	    // second.
	    if (node == null || isMarker(node)) {
		QueryBuilder desc = result.newFeature();
		desc.var = node;
		result.addFeature(desc);
	    }

	    if (node == null || matchesHash(node)) {
		for (int i = 0; i < features.length; ++i) {
		    QueryBuilder desc = result.newFeature();
		    desc.var = features[i];
		    result.addFeature(desc);
		}
	    }
	} else {
	    result.setType(3);
	    XmppError error = new XmppError(XmppError.ITEM_NOT_FOUND.intValue());
	    error.setType(XmppError.TYPE_CANCEL.intValue());
	    result.setError(error);
	}
	return result;
    }

    private static boolean matchesHash(String node) {
	String nodeIdentifier = "http://messenger.example/#" + capsHash;
	return nodeIdentifier.equals(node);
    }

    private static boolean isMarker(String node) {
	for (int i = 0; i < markers.length; ++i) {
	    String nodeIdentifier = "http://messenger.example/#" + markers[i];
	    if (nodeIdentifier.equals(node)) {
		return true;
	    }
	}
	return false;
    }
}
