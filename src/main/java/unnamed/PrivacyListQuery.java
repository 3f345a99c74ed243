/*
 * Builds the XML for a privacy-list IQ stanza from fields set before createNode is called. The
 * type code selects the IQ type attribute. Result and error stanzas are sent without a body. Other
 * stanzas carry a jabber:iq:privacy query with an optional active list and every list added
 * through addList, each with its items. createList and createItem hand this query to the new
 * ListenerList or ConnectionState.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PrivacyListQuery
        extends IqStanza {
    private String reason = null;
    public String activeListName;
    private String targetJid = null;
    private String groupName = null;
    private Vector lists = null;
    
    public PrivacyListQuery() {
        // Passes 1 to the IqStanza constructor and starts with no active list name.
        super(1);
        this.activeListName = null;
    }
    
    public final XmlElement createNode() {
        XmlElement iq = new XmlElement("iq");
        // The id comes from the inherited name field, the recipient from the inherited to field.
        iq.setAttribute("id", this.name);
        iq.setAttribute("to", super.to);
        
        // Type codes map as 1 get, 2 set, 4 result, 3 error; -1 or any other code leaves out the
        // type attribute.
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
        
        // Result and error stanzas end here with no query child.
        if (this.type == 4 || this.type == 3) {
            return iq;
        } else {
            XmlElement query = new XmlElement("query");
            query.setAttribute("xmlns", "jabber:iq:privacy");
            
            // An active child naming the list is added only when activeListName is set.
            if (this.activeListName != null) {
                XmlElement active = new XmlElement("active");
                active.setText(null);
                active.setAttribute("name", this.activeListName);                
                query.addChild(active);
            }
            
            // Each added ListenerList becomes one list element, named by its label when the label
            // is not null, with one item element per ConnectionState in its items vector.
            if (this.lists != null) {
                Enumeration listEnum = this.lists.elements();

                while (listEnum.hasMoreElements()) {
                    ListenerList list = (ListenerList) listEnum.nextElement();
                    XmlElement singleList = new XmlElement("list");
                    query.addChild(singleList);
                    String label = list.label;
                    
                    if (label != null) {
                        singleList.setAttribute("name", label);                        
                    }
                    
                    Vector items = list.items;

                    if (items != null) {
                        Enumeration itemEnum = items.elements();

                        while (itemEnum.hasMoreElements()) {
                            ConnectionState item = (ConnectionState) itemEnum.nextElement();
                            XmlElement itemNode = new XmlElement("item");
                            singleList.addChild(itemNode);
                            // Action 1 writes "allow", 2 writes "deny"; any other value adds no
                            // action attribute.
                            int action = item.action;
                            int type = 0;
                            Integer order = item.value;
                            String itemOrder = null;

                            switch(action) {
                            case 1:
                                itemNode.setAttribute("action", "allow");
                                break;
                            case 2:
                                itemNode.setAttribute("action", "deny");
                            default:
                            }

                            switch(type) {
                            case 1:                                
                                itemNode.setAttribute("type", "group");
                                break;
                            case 2:
                                itemNode.setAttribute("type", "jid");
                                break;
                            case 3:
                                itemNode.setAttribute("type", "subscription");
                            default:
                            }

                            // The order attribute is written from the item's Integer value only
                            // when it is set.
                            if (order != null) {
                                itemNode.setAttribute("order", order.toString());                               
                            }

                            if (itemOrder != null) {
                                itemNode.setAttribute("name", itemOrder);                                
                            }

                            // A presence-out child is added when the item's presenceOut flag is
                            // set.
                            if (item.presenceOut) {
                                itemNode.addChild(new XmlElement("presence-out"));
                            }
                        }
                    }
                }
            }
            
            iq.addChild(query);
            return iq;
        }
    }
    
    public final void setReason(String reason) {
        this.reason = reason;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * The new list is created with this query passed in; it is not added until addList is called.
     */
    public final ListenerList createList() {
        return new ListenerList(this);
    }
    
    public final ConnectionState createItem() {
        return new ConnectionState(this);
    }
    
    /**
     * Creates the vector on first use and keeps lists in the order they were added, which is the
     * order createNode writes them.
     */
    public final void addList(ListenerList list) {
        if (this.lists == null) {
            this.lists = new Vector();
        }
        
        this.lists.addElement(list);
    }
}
