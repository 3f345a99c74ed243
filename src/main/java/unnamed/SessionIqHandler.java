/*
 * Reads the id, to, from and type attributes of an incoming element. For each child named session
 * in the urn:ietf:params:xml:ns:xmpp-session namespace, it creates a TypeCodeProvider carrying
 * those four values and registers it with Listener2. Other children are ignored, so an element
 * with no such child registers nothing and one with two registers two.
 */
package unnamed;

public final class SessionIqHandler extends Listener2 {
    public final void process(XmlElement mInfo) {
        final String mIdentifier = mInfo.getAttribute("id");
        final String mTarget = mInfo.getAttribute("to");
        final String mSender = mInfo.getAttribute("from");
        final String mCategory = mInfo.getAttribute("type");
        for (int n = 0; n < mInfo.getChildCount(); ++n) {
            final XmlElement mChild = mInfo.getChild(n);
            NamedOwnedItem mData = null;
            if ("session".equals(mChild.getName()) &&
                    "urn:ietf:params:xml:ns:xmpp-session".equals(mChild.getAttribute("xmlns"))) {
                mData = new TypeCodeProvider();
            }
            if (mData != null) {
                mData.setId(mIdentifier);
                mData.setTo(mTarget);
                mData.setFrom(mSender);
                mData.setType(mCategory);
                Listener2.registerListener(mData);
            }
        }
    }
}
