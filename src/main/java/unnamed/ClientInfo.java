/*
 * Holds public category, name and type strings, all starting null.
 */
package unnamed;

public final class ClientInfo {
    public String category = null;
    public String name = null;
    public String type = null;

    public ClientInfo(RequestContext context) {
    }
}
