/*
 * Turns a parsed message stanza element into a result object and passes it to registerListener
 * inherited from Listener2. A stanza of type error yields an XmppErrorCodes built from the first
 * error child's type and numeric code. Any other stanza yields a ServiceConfig whose type number,
 * sender, body, thread and extension list are filled from the stanza and its children. Event
 * children in the pubsub event namespace are walked action by action, and items published under
 * the geoloc node, like direct geoloc children, are appended to the message's extensions as
 * TypedHolder objects.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MessageParser extends Listener2 {

    /**
     * message stays null when an error stanza has no error child, and that null is what gets
     * registered at the end.
     */
    public final void process(XmlElement element) {
        ValueProvider2 message = null;
        String from = element.getAttribute("from");
        String to = element.getAttribute("to");
        String id = element.getAttribute("id");
        String type = element.getAttribute("type");
        String lang = element.getAttribute("xml:lang");
        // Constant-first equals keeps a missing type attribute from throwing; a null type takes
        // the ServiceConfig branch.
        if ("error".equals(type)) {
            Vector errorNodes = element.getChildrenByName("error");
            if (!errorNodes.isEmpty()) {
                XmlElement errorNode = (XmlElement) errorNodes.elementAt(0);
                String errorCodeStr = errorNode.getAttribute("code");
                String errorType = errorNode.getAttribute("type");
                // A missing code attribute gives 0; a non-numeric one throws NumberFormatException
                // out of process.
                int errorCode = errorCodeStr == null ? 0 : Integer.parseInt(errorCodeStr);
                message = new XmppErrorCodes(errorType, errorCode);
                Vector explanationNodes = errorNode.getChildrenByName("text");
                if (!explanationNodes.isEmpty()) {
                    XmlElement explanationNode = (XmlElement) errorNodes.elementAt(0);
                    String explanationText = explanationNode.getText();
                    String explanationLang = explanationNode.getAttribute("xml:lang");
                }
            }
        } else {
            message = new ServiceConfig();
            String typeStr = type;
            ServiceConfig message2 = (ServiceConfig) message;
            // Maps chat to 1, groupchat to 3, headline to 4 and normal to 5; any other or missing
            // type leaves the field at its initial value.
            if ("chat".equals(typeStr)) {
                message2.type = 1;
            } else if ("error".equals(typeStr)) {
                message2.type = 2;
            } else if ("groupchat".equals(typeStr)) {
                message2.type = 3;
            } else if ("headline".equals(typeStr)) {
                message2.type = 4;
            } else if ("normal".equals(typeStr)) {
                message2.type = 5;
            }
            String fromStr = from;
            ServiceConfig message3 = (ServiceConfig) message;
            message3.from = fromStr;
            // Children are visited in document order, so a later body or thread element replaces
            // an earlier one.
            for (int i = 0; i < element.getChildCount(); i++) {
                XmlElement child = element.getChild(i);
                String childName = child.getName();
                if ("subject".equals(childName)) {
                    String subject = child.getText();
                    String lang2 = child.getAttribute("xml:lang");
                } else if ("body".equals(childName)) {
                    String body = child.getText();
                    message3.body = body;
                    String lang3 = child.getAttribute("xml:lang");
                } else if ("thread".equals(childName)) {
                    String thread = child.getText();
                    message3.thread = thread;
                } else if ("event".equals(childName)) {
                    XmlElement eventNode = child;
                    VersionProvider message6 = null;
                    String noeName = eventNode.getAttribute("xmlns");
                    // Only the pubsub event namespace is handled; an event child with any other
                    // xmlns adds nothing to the message.
                    if ("http://jabber.org/protocol/pubsub#event".equals(noeName)) {
                        XmlElement pubsubNode = eventNode;
                        VersionProvider message7 = null;
                        // A null child list skips the walk and message7 stays null; otherwise
                        // every child is dispatched by its element name.
                        Vector pubsubChildren = pubsubNode.getChildList();
                        if (pubsubChildren != null) {
                            message7 = new VersionProvider();
                            Enumeration actionNodes = pubsubChildren.elements();
                            while (actionNodes.hasMoreElements()) {
                                XmlElement actionNode = (XmlElement) actionNodes.nextElement();
                                String actionNodeName = actionNode.getName();
                                if ("collection".equals(actionNodeName)) {
                                    CollectionNode message8 = new CollectionNode(message7);
                                    String node = actionNode.getAttribute("node");
                                    XmlElement assocNode = actionNode.findChild("node");
                                    if (assocNode != null) {
                                        String assocName = assocNode.getText();
                                    }
                                } else if ("configuration".equals(actionNodeName)) {
                                    DataHolder message9 = new DataHolder(message7);
                                    String node2 = actionNode.getAttribute("node");
                                    XmlElement xNode = actionNode.findChild("node");
                                    if (xNode != null) {
                                        DataFormParser.parseForm(actionNode);
                                    }
                                } else if ("delete".equals(actionNodeName)) {
                                    String node3 = actionNode.getAttribute("node");
                                } else if ("items".equals(actionNodeName)) {
                                    XmlElement childNode = actionNode;
                                    ItemList3 message10 = new ItemList3(message7);
                                    String node4 = childNode.getAttribute("node");
                                    // Collects the item children of the items element; each
                                    // non-null item gets its own ContextHolder.
                                    Vector itemNodes = childNode.getAllChildrenByName("item");
                                    if (itemNodes != null) {
                                        Enumeration infoNodes = itemNodes.elements();
                                        while (infoNodes.hasMoreElements()) {
                                            XmlElement infoNode = (XmlElement) infoNodes.nextElement();
                                            if (infoNode != null) {
                                                ContextHolder message11 = new ContextHolder(message7);
                                                String node5 = infoNode.getAttribute("node");
                                                String id2 = infoNode.getAttribute("id");
                                                XmlElement entry = infoNode.getFirstChild();
                                                // The geoloc test is made on the items element's
                                                // node attribute, and the item's first child is
                                                // handed to GeoLocation as the location payload.
                                                if ("http://jabber.org/protocol/geoloc".equals(node4)) {
                                                    GeoLocation message12 = new GeoLocation(entry);
                                                    TypedHolder message13 = new TypedHolder(message12);
                                                    // a published location goes with the message, as a geoloc child does
                                                    if (message3.extensions == null)
                                                        message3.extensions = new Vector();
                                                    message3.extensions.addElement(message13);
                                                }
                                                // Each non-null item is appended to message10.items
                                                // whatever its node; the list is created lazily on
                                                // the first item.
                                                if (message10.items == null)
                                                    message10.items = new Vector();
                                                message10.items.addElement(message11);
                                            }
                                        }
                                    }
                                } else if ("purge".equals(actionNodeName)) {
                                    String node6 = actionNode.getAttribute("node");
                                } else if ("subscription".equals(actionNodeName)) {
                                    StreamFactory message16 = new StreamFactory(message7);
                                    String jid = actionNode.getAttribute("jid");
                                    String node7 = actionNode.getAttribute("node");
                                    String subid = actionNode.getAttribute("subid");
                                    String subscription = actionNode.getAttribute("subscription");
                                    // none, pending and subscribed form one group and unconfigured
                                    // another; any other value falls through both tests.
                                    if ("none".equals(subscription) ||
                                            "pending".equals(subscription) ||
                                            "subscribed".equals(subscription)) {
                                        boolean subscribed = "subscribed".equals(subscription);
                                    } else if ("unconfigured".equals(subscription)) {
                                        boolean configured = "unconfigured".equals(subscription);
                                    }
                                }
                            }
                        }
                        message6 = message7;
                    }
                } else if ("geoloc".equals(childName)) {
                    XmlElement geolocNode = child;
                    // A TypedHolder is appended for every geoloc child, but its payload is set
                    // only when the xmlns is the geoloc namespace.
                    TypedHolder tag = new TypedHolder();
                    String node8 = geolocNode.getAttribute("xmlns");
                    if ("http://jabber.org/protocol/geoloc".equals(node8)) {
                        GeoLocation geoloc = new GeoLocation(geolocNode);
                        tag.payload = geoloc;
                    }
                    // extensions is created lazily and shared with the pubsub geoloc path above,
                    // so both kinds of entry end up in one list in document order.
                    if (message3.extensions == null) {
                        message3.extensions = new Vector();
                    }
                    message3.extensions.addElement(tag);
                }
            }
        }
        // Registers the built object, or null as noted above.
        registerListener(message);
    }
}
