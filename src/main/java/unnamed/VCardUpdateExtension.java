package unnamed;

/**
 * An extension carrying the hash of the user's avatar photo.
 * <pre>
 * &lt;x xmlns='vcard-temp:x:update'&gt;
 *   &lt;photo&gt;83522e18181f4061d12a7cad1d8f6d361762d0d7&lt;/photo&gt;
 * &lt;/x&gt;
 * </pre>
 */
public final class VCardUpdateExtension extends IqStanza {
    /**
     * Builds a new x element on every call, with one photo child holding the hash. The no-argument
     * constructor leaves that hash null.
     */
    public final XmlElement createNode() {
        XmlElement mNode = new XmlElement("x");
        mNode.setAttribute("xmlns", "vcard-temp:x:update");
        final XmlElement mhash = new XmlElement("photo");
        mhash.setText(photoData);
        mNode.addChild(mhash);
        return mNode;
    }

    public VCardUpdateExtension(String hash) {
        super(1);
        this.photoData = hash;
    }

    public VCardUpdateExtension() {
        super(1);
    }

    private String photoData = null;
}
