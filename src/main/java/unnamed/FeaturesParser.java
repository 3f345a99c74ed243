/*
 * Collects the stream features offered in an XMPP features element into a ResultHolder and hands
 * it to Listener2.registerListener. process walks the element's direct children once and acts on
 * each child's name: mechanism names are gathered in document order, while bind and session only
 * set flags on the holder. Children with other names are passed over, and starttls and register
 * leave the holder unchanged.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Parsing of stream features disclosed by server using XMPP protocol.
 */
public final class FeaturesParser extends Listener2 {
    public final void process(XmlElement el) {
        // The holder is built fresh on each call, so every features element registers a separate
        // result.
        final ResultHolder featureList = new ResultHolder();
        el.getAttribute("xmlns");
        Vector list;

        for (Enumeration en = (list = el.getChildList()).elements(); en.hasMoreElements(); ) {
            XmlElement elem = (XmlElement) en.nextElement();
            String name;

            if ("starttls".equals(name = elem.getName())) {
                XmlElement tls = elem;
                tls.getAttribute("xmlns");
                if ((tls = tls.findChild("required")) == null) {
                    new Boolean(false);
                } else {
                    new Boolean(true);
                }
                continue;
            }

            if ("mechanisms".equals(name)) {
                XmlElement mec = elem;
                mec.getAttribute("xmlns");
                Vector el0 = mec.getChildList();
                // A mechanisms element without children adds nothing to the holder.
                if (el0 != null) {
                    for (Enumeration en2 = el0.elements(); en2.hasMoreElements(); ) {
                        XmlElement el2 = (XmlElement) en2.nextElement();
                        if ("mechanism".equals(el2.getName())) {
                            String key = el2.getText();
                            // The list is created only when the first mechanism is found, so a
                            // features element with no mechanism leaves this field as it was in a
                            // new holder; repeated names are kept as duplicates.
                            if (featureList.mechanisms == null) {
                                featureList.mechanisms = new Vector();
                            }

                            featureList.mechanisms.addElement(key);
                        }
                    }
                }

                continue;
            }

            if ("register".equals(name)) {
                XmlElement regElem = elem;
                regElem.getAttribute("xmlns");
                continue;
            }

            if ("bind".equals(name)) {
                XmlElement bi = elem;
                bi.getAttribute("xmlns");
                featureList.bind = true;
                continue;
            }

            if ("session".equals(name)) {
                XmlElement session = elem;
                session.getAttribute("xmlns");
                featureList.session = true;
            }
        }

        Listener2.registerListener(featureList);
    }
}
