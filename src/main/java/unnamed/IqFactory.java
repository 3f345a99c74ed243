/*
 * Builds iq stanzas for vCard data. createVCard makes a get (type 1) with an empty vcard-temp
 * vCard and sets a recipient only when one is given and not blank; wrapVCard makes a set (type 2)
 * carrying a given vCard's element.
 */
package unnamed;

public final class IqFactory {

    private IqFactory() {}

    public static PayloadIq createVCard(String to) {
        PayloadIq iq = new PayloadIq(1);

        XmlElement vcard = new XmlElement("vCard");
        vcard.setAttribute("xmlns", "vcard-temp");
        iq.payload = vcard;

        if (MiscUtil.isNotBlank(to)) {
            iq.setTo(to);
        }

        return iq;
    }

    public static PayloadIq wrapVCard(VCard value) {
        PayloadIq iq = new PayloadIq(2);
        iq.payload = value.getVCardElement();
        return iq;
    }


}
