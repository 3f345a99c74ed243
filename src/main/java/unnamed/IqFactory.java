package unnamed;

public final class IqFactory {

    private IqFactory() {}

    public static IqStanza2 createVCard(String to) {
        IqStanza2 iq = new IqStanza2(1);

        XmlElement vcard = new XmlElement("vCard");
        vcard.setAttribute("xmlns", "vcard-temp");
        iq.payload = vcard;

        if (MiscUtil.isNotBlank(to)) {
            iq.setTo(to);
        }

        return iq;
    }

    public static IqStanza2 wrapVCard(VCard value) {
        IqStanza2 iq = new IqStanza2(2);
        iq.payload = value.getVCardElement();
        return iq;
    }


}
