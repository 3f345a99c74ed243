package unnamed;

/**
 * An iq-extension holding information about
 * the geolocation of the user.
 * <pre>
 * &lt;iq ...&gt;
 *   &lt;geoloc xmlns=&apos;http://jabber.org/protocol/geoloc&apos; xml:lang=&apos;en&apos;&gt;
 *     &lt;text&gt;Buried deep inside a mountain&lt;/text&gt;
 *   &lt;/geoloc&gt;
 * &lt;/iq&gt;
 * </pre>
 */
public final class GeolocExtension extends TreeNode {
    /**
     * Reuses the stored geoloc element instead of building a new one, so geolocInfo must be set
     * first or this throws NullPointerException.
     */
    public final XmlElement createNode() {
        GeoLocation geoloc = geolocInfo;
        XmlElement mNode = geoloc.xml;
        mNode.setAttribute("xmlns", "http://jabber.org/protocol/geoloc");
        mNode.setAttribute("xml:lang", "en");
        return mNode;
    }

    /**
     * Where the geolocation information is stored.
     */
    public GeoLocation geolocInfo = null;
}
