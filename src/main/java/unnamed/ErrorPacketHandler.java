/*
 * Fills the ErrorPacket returned by getListener with the incoming element's id, to, from and type
 * attributes, appends each of the element's children to it, and only then passes it to
 * Listener2.registerListener, so the packet is complete when registered. A null child list adds no
 * children.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ErrorPacketHandler extends Listener2 {
    public final void process(XmlElement mInfo) {
        final ErrorPacket mError = (ErrorPacket) getListener();
        final String mIdentifier = mInfo.getAttribute("id");
        final String mTarget = mInfo.getAttribute("to");
        final String mSender = mInfo.getAttribute("from");
        final String mCategory = mInfo.getAttribute("type");
        mError.setId(mIdentifier);
        mError.setTo(mTarget);
        mError.setFrom(mSender);
        mError.setType(mCategory);
        final Vector mChildren = mInfo.getChildList();
        if (mChildren != null) {
            final Enumeration enumeration = mChildren.elements();
            while (enumeration.hasMoreElements()) {
                mError.addChild((XmlElement) enumeration.nextElement());
            }
        }
        Listener2.registerListener(mError);
    }
}
