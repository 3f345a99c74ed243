/*
 * Holder for type, sender, body, thread and extensions fields, reporting getValue 8.
 */
package unnamed;

import java.util.Vector;

public final class ServiceConfig implements ValueProvider2 {
    public final int getValue() {
        return 8;
    }

    public int type = 5;
    public String from = null;
    public String body = null;
    public String thread = null;
    public Vector extensions = null;
}
