/*
 * Parses stanzas that carry pubsub children into request objects and registers one per pubsub
 * child. For each pubsub child, parsePubSubAction builds a FixedTypeCode, then the stanza's id,
 * to, from and type are copied onto it before registerListener is called. parsePubSubAction
 * dispatches each action child by element name, either inline for create, configure, subscribe,
 * options, affiliations and unsubscribe, or to static helpers for items, publish, retract,
 * subscription and subscriptions. Each helper receives the shared result and the action element
 * and walks that element's children into its own list holder.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PubSubRequestParser extends Listener2 {
    /**
     * Every child named pubsub is handled on its own, so a stanza with two of them registers two
     * objects carrying the same id; other children are skipped.
     */
    public final void process(XmlElement element) {
        String id = element.getAttribute("id");
        String to = element.getAttribute("to");
        String from = element.getAttribute("from");
        String type = element.getAttribute("type");
        for (int i = 0; i < element.getChildCount(); i++) {
            XmlElement child = element.getChild(i);
            if (!"pubsub".equals(child.getName())) {
                continue;
            }
            FixedTypeCode marker;
            // parsePubSubAction returns the object it creates, so each pubsub child reaches
            // registration.
            if ((marker = parsePubSubAction(child)) != null) {
                // Attributes absent from the stanza are copied as null.
                marker.setId(id);
                marker.setTo(to);
                marker.setFrom(from);
                marker.setType(type);
                registerListener(marker);
            }
        }
    }

    /**
     * Action children are handled in document order; names not listed below are ignored.
     */
    private FixedTypeCode parsePubSubAction(XmlElement element) {
        FixedTypeCode result = new FixedTypeCode();
        String namespace = element.getAttribute("xmlns");
        for (int i = 0; i < element.getChildCount(); i++) {
            XmlElement child = element.getChild(i);
            String childName = child.getName();
            if ("create".equals(childName)) {
                String nodeName = child.getAttribute("node");
            } else if ("configure".equals(childName)) {
                XmlElement configNode = child;
                XmlElement form;
                boolean isValid;
                // The assignment inside the condition fetches the first child, and the
                // short-circuit && keeps getName from being called on null; only a first child
                // named x is parsed as a data form.
                if ((isValid = ((form = configNode.getFirstChild()) != null)) &&
                        "x".equals(form.getName())) {
                    DataFormParser.parseForm(form);
                }
            } else if ("subscribe".equals(childName)) {
                XmlElement subscribeNode = child;
                EmptyHolder subscribe = new EmptyHolder();
                String jid = subscribeNode.getAttribute("jid");
                String node = subscribeNode.getAttribute("node");
            } else if ("options".equals(childName)) {
                XmlElement optionsNode = child;
                OptionsRequest options = new OptionsRequest();
                String jid = optionsNode.getAttribute("jid");
                String node = optionsNode.getAttribute("node");
                String subid = optionsNode.getAttribute("subid");
                XmlElement form;
                boolean isValid;
                // Same first-child test as for configure: the options form is parsed only when the
                // first child is an x element.
                if ((isValid = ((form = optionsNode.getFirstChild()) != null)) &&
                        "x".equals(form.getName())) {
                    DataFormParser.parseForm(form);
                }
            } else if ("affiliations".equals(childName)) {
                XmlElement affiliationsNode = child;
                AffiliationList2 affiliations = new AffiliationList2();
                Vector affiliationNodes;
                boolean isValid;
                // A null child list skips the walk; only children named affiliation produce an
                // Affiliation entry, and the list is created lazily on the first one.
                if ((isValid = ((affiliationNodes = affiliationsNode.getChildList()) != null))) {
                    Enumeration nodeElements = affiliationNodes.elements();
                    while (nodeElements.hasMoreElements()) {
                        XmlElement affiliationNode = (XmlElement) nodeElements.nextElement();
                        if ("affiliation".equals(affiliationNode.getName())) {
                            Affiliation affiliation2 = new Affiliation();
                            String affiliation = affiliationNode.getAttribute("affiliation");
                            // This branch is entered for publisher and for any unlisted or missing
                            // affiliation value; the four listed values skip it.
                            if (!"member".equals(affiliation) &&
                                    !"none".equals(affiliation) &&
                                    !"outcast".equals(affiliation) &&
                                    !"owner".equals(affiliation)) {
                                boolean publisher = "publisher".equals(affiliation);
                            }
                            String nodeName = affiliationNode.getAttribute("node");
                            if (affiliations.items == null)
                                affiliations.items = new Vector();
                            affiliations.items.addElement(affiliation2);
                        }
                    }
                }
            } else if ("items".equals(childName)) {
                parseItems(result, child);
            } else if ("publish".equals(childName)) {
                parsePublish(result, child);
            } else if ("retract".equals(childName)) {
                parseRetract(result, child);
            } else if ("subscription".equals(childName)) {
                parseSubscription(result, child);
            } else if ("subscriptions".equals(childName)) {
                parseSubscriptions(result, child);
            } else if ("unsubscribe".equals(childName)) {
                XmlElement unsubscribeNode = child;
                UnsubscribeRequest unsubscribe = new UnsubscribeRequest();
                String jid = unsubscribeNode.getAttribute("jid");
                String node = unsubscribeNode.getAttribute("node");
                String subid = unsubscribeNode.getAttribute("subid");
            }
        }
        return result;
    }

    /**
     * A missing max_items gives 0, while a non-numeric value throws NumberFormatException through
     * parsePubSubAction and process.
     */
    private static void parseItems(FixedTypeCode result, XmlElement element) {
        ItemList list = new ItemList();
        String maxItemsText = element.getAttribute("max_items");
        int maxItems = maxItemsText == null ? 0 : Integer.parseInt(maxItemsText);
        String node = element.getAttribute("node");
        String subid = element.getAttribute("subid");
        Vector children;
        boolean isValid;
        if ((isValid = ((children = element.getChildList()) != null))) {
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                XmlElement child = (XmlElement) elements.nextElement();
                // One Item2 is appended per item child; list.items stays null when the element has
                // no item children.
                if ("item".equals(child.getName())) {
                    Item2 item = new Item2();
                    String itemId = child.getAttribute("id");
                    XmlElement payload = child.getFirstChild();
                    if (list.items == null) {
                        list.items = new Vector();
                    }
                    list.items.addElement(item);
                }
            }
        }
    }

    /**
     * Walks publish children the same way parseItems does, adding one Item2 per item child to a
     * lazily created list.
     */
    private static void parsePublish(FixedTypeCode result, XmlElement element) {
        ListHolder2 list = new ListHolder2();
        String node = element.getAttribute("node");
        Vector children;
        boolean isValid;
        if ((isValid = ((children = element.getChildList()) != null))) {
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                XmlElement child = (XmlElement) elements.nextElement();
                if ("item".equals(child.getName())) {
                    Item2 item = new Item2();
                    String itemId = child.getAttribute("id");
                    XmlElement payload = child.getFirstChild();
                    if (list.items == null) {
                        list.items = new Vector();
                    }
                    list.items.addElement(item);
                }
            }
        }
    }

    private static void parseRetract(FixedTypeCode result, XmlElement element) {
        ItemList2 list = new ItemList2();
        String node = element.getAttribute("node");
        String notify = element.getAttribute("notify");
        // Accepts the XML Schema boolean spellings 1/true and 0/false; any other or missing notify
        // value matches neither branch.
        if ("1".equals(notify) ||
                "true".equals(notify)) {
            boolean isTrue = true;
        } else if ("0".equals(notify) ||
                "false".equals(notify)) {
            boolean isFalse = false;
        }
        Vector children;
        boolean isValid;
        // One Item2 per retracted item child, in document order.
        if ((isValid = ((children = element.getChildList()) != null))) {
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                XmlElement child = (XmlElement) elements.nextElement();
                if ("item".equals(child.getName())) {
                    Item2 item = new Item2();
                    String itemId = child.getAttribute("id");
                    XmlElement payload = child.getFirstChild();
                    if (list.items == null) {
                        list.items = new Vector();
                    }
                    list.items.addElement(item);
                }
            }
        }
    }

    private static void parseSubscription(FixedTypeCode result, XmlElement element) {
        Subscription subscription = new Subscription();
        String jid = element.getAttribute("jid");
        String node = element.getAttribute("node");
        String subid = element.getAttribute("subid");
        String subscription2 = element.getAttribute("subsription");
        // Subscription states are grouped as none, pending or subscribed versus unconfigured;
        // other values match neither.
        if ("none".equals(subscription2) ||
                "pending".equals(subscription2) ||
                "subscribed".equals(subscription2)) {
            boolean subscribed = "subscribed".equals(subscription2);
        } else if ("unconfigured".equals(subscription2)) {
            boolean configured = "unconfigured".equals(subscription2);
        }
        Vector children;
        boolean isValid;
        if ((isValid = ((children = element.getChildList()) != null))) {
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                XmlElement child = (XmlElement) elements.nextElement();
                XmlElement options;
                // Matches a subscribe-options child whose first child is named required; the
                // inline assignment and short-circuit && keep getName off a null first child.
                if ("subscribe-options".equals(child.getName()) &&
                        (((isValid = ((options = child.getFirstChild()) != null)) &&
                                "required".equals(options.getName())))) {
                    boolean required = "required".equals(options.getName());
                }
            }
        }
    }

    /**
     * For every subscription child, reads its attributes and state, checks its own
     * subscribe-options children as parseSubscription does, and appends a Subscription to a lazily
     * created list whether or not those checks matched.
     */
    private static void parseSubscriptions(FixedTypeCode result, XmlElement element) {
        ListHolder list = new ListHolder();
        String node = element.getAttribute("node");
        Vector children;
        boolean isValid;
        if ((isValid = ((children = element.getChildList()) != null))) {
            Enumeration elements = children.elements();
            while (elements.hasMoreElements()) {
                XmlElement child = (XmlElement) elements.nextElement();
                if ("subscription".equals(child.getName())) {
                    Subscription subscription = new Subscription();
                    String jid = child.getAttribute("jid");
                    String node2 = child.getAttribute("node");
                    String subid = child.getAttribute("subid");
                    String subscription2 = child.getAttribute("subsription");
                    if ("none".equals(subscription2) ||
                            "pending".equals(subscription2) ||
                            "subscribed".equals(subscription2)) {
                        boolean subscribed = "subscribed".equals(subscription2);
                    } else if ("unconfigured".equals(subscription2)) {
                        boolean configured = "unconfigured".equals(subscription2);
                    }
                    Vector children2;
                    boolean isValid2;
                    if ((isValid2 = ((children2 = child.getChildList()) != null))) {
                        Enumeration elements2 = children2.elements();
                        while (elements2.hasMoreElements()) {
                            XmlElement child2 = (XmlElement) elements2.nextElement();
                            XmlElement options;
                            if ("subscribe-options".equals(child2.getName()) &&
                                    (((isValid = ((options = child2.getFirstChild()) != null)) &&
                                            "required".equals(options.getName())))) {
                                boolean required = "required".equals(options.getName());
                            }
                        }
                    }
                    if (list.items == null)
                        list.items = new Vector();
                    list.items.addElement(subscription);
                }
            }
        }
    }
}
