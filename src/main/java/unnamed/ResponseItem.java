/*
 * Plain holder for response text, code and items; code starts at -1.
 */
package unnamed;

import java.util.Vector;

public final class ResponseItem {
    public String text = null;

    public int code = -1;

    public Vector items = null;

    public ResponseItem(ContactList2 contactList) {
    }
}
