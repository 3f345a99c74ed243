/*
 * Event-driven parser for jabber:iq:search results that builds one Profile per result item and
 * hands it to a callback. Element names are pushed on contextStack in startElement and popped at
 * the end of endElement, and every decision compares the whole stack to a fixed path. It handles
 * both the plain item form and the x data-form: query start and end call onOpen and onClose, and
 * each finished item calls onPacket. setListener must be called before parsing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;

public final class SearchResultParser extends AbstractXmlHandler
{
    private boolean         initialized = false;

    private Callback        listener = null;

    /**
     * The var attribute of the current data-form field, which picks the Profile member that
     * receives value text; cleared when the field ends.
     */
    private String          fieldName = null;

    /**
     * Paths are compared from the bottom of the stack and match only at exactly their depth, so
     * ITEM_PATH does not match inside query/x/item.
     */
    private static final String[]
        QUERY_PATH = { "query" },
        X_PATH = { "query", "x" },
        ITEM_PATH = { "query", "item" },
        FIRST_NAME_PATH = { "query", "item", "first" },
        LAST_NAME_PATH = { "query", "item", "last" },
        NICK_PATH = { "query", "item", "nick" },
        EMAIL_PATH = { "query", "item", "email" },
        X_ITEM_PATH = { "query", "x", "item" },
        X_ITEM_FIELD_PATH = { "query", "x", "item", "field" },
        X_ITEM_VALUE_PATH = { "query", "x", "item", "field", "value" };

    /**
     * Profile being filled; it is created at each item start and passed to the listener at that
     * item's end.
     */
    private Profile currentItem = null;

    /**
     * The trigger pairs the path stream/iq/query with xmlns jabber:iq:search.
     */
    public SearchResultParser() {
        if (!initialized) {
            String[] iqPath = { "stream", "iq", "query" };
            Hashtable atts = new Hashtable();
                atts.put("xmlns", "jabber:iq:search");
            trigger = new NameValueSet(iqPath, atts);
            initialized = true;
        }
    }

    public final void startElement(String name, int depth, Hashtable attributes) {
        // The name is pushed before matching, so the paths include the element being opened.
        contextStack.push(name);
        if (matchesPath(contextStack, ITEM_PATH)) {
            currentItem = new Profile();
            currentItem.jid = (String) attributes.get("jid");
        }
        else if (matchesPath(contextStack, X_PATH)) {
            attributes.get("type");
        }
        else if (matchesPath(contextStack, X_ITEM_PATH)) {
            currentItem = new Profile();
        }
        else if (matchesPath(contextStack, X_ITEM_FIELD_PATH)) {
            fieldName = (String) attributes.get("var");
        }
        else if (matchesPath(contextStack, QUERY_PATH)) {
            listener.onOpen();
        }
    }

    public final void endElement(String name, int depth) {
        if (matchesPath(contextStack, X_ITEM_FIELD_PATH)) {
            fieldName = null;
        }
        else if (matchesPath(contextStack, X_ITEM_PATH)) {
            listener.onPacket(currentItem);
        }
        else if (matchesPath(contextStack, ITEM_PATH)) {
            listener.onPacket(currentItem);
        }
        else if (matchesPath(contextStack, QUERY_PATH)) {
            listener.onClose();
        }
        // Popping after matching lets the checks above see the element that is closing.
        contextStack.pop();
    }

    /**
     * Text may arrive in several chunks, so each chunk is appended: "Jo" then "hn" under
     * query/item/first gives firstName "John".
     */
    public final void characters(char[] textChars, int start, int length)
    {
        if (matchesPath(contextStack, FIRST_NAME_PATH)) {
            currentItem.firstName = appendText(currentItem.firstName, textChars, start, length);
        }
        else if (matchesPath(contextStack, LAST_NAME_PATH)) {
            currentItem.lastName = appendText(currentItem.lastName, textChars, start, length);
        }
        else if (matchesPath(contextStack, NICK_PATH)) {
            currentItem.nickname = appendText(currentItem.nickname, textChars, start, length);
        }
        else if (matchesPath(contextStack, EMAIL_PATH)) {
            currentItem.email = appendText(currentItem.email, textChars, start, length);
        }
        else if (matchesPath(contextStack, X_ITEM_VALUE_PATH)) {
            // Inside a data-form value, the field's var picks the target: var="ctry" stores the
            // text as country, and unlisted vars are ignored.
            if ("jid".equalsIgnoreCase(fieldName)) {
                currentItem.jid = appendText(currentItem.jid, textChars, start, length);
            }
            else if ("nick".equalsIgnoreCase(fieldName)) {
                currentItem.nickname = appendText(currentItem.nickname, textChars, start, length);
            }
            else if ("first".equalsIgnoreCase(fieldName)) {
                currentItem.firstName = appendText(currentItem.firstName, textChars, start, length);
            }
            else if ("last".equalsIgnoreCase(fieldName)) {
                currentItem.lastName = appendText(currentItem.lastName, textChars, start, length);
            }
            else if ("ctry".equalsIgnoreCase(fieldName)) {
                currentItem.country = appendText(currentItem.country, textChars, start, length);
            }
            else if ("locality".equalsIgnoreCase(fieldName)) {
                currentItem.city = appendText(currentItem.city, textChars, start, length);
            }
            else if ("email".equalsIgnoreCase(fieldName)) {
                currentItem.email = appendText(currentItem.email, textChars, start, length);
            }
        }
    }

    public final NameValueSet getTrigger()
    { return trigger; }

    private static String appendText(String text, char[] textChars, int start, int length) {
        StringBuffer sb = new StringBuffer();
        if (text != null) {
            sb.append(text);
        }
        sb.append(textChars, start, length);
        return sb.toString();
    }

    public final void setListener(Callback callback)
    { this.listener = callback; }

    /**
     * True only when the stack size equals the path length and every level is equal: [query, x]
     * matches X_PATH but not QUERY_PATH.
     */
    private static boolean matchesPath(Stack contextStack, String[] path) {
        if (contextStack.size() == path.length) {
            for (int i = 0; i < path.length; ++i) {
                String contextObj = (String) contextStack.elementAt(i);
                if (!path[i].equals(contextObj)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
