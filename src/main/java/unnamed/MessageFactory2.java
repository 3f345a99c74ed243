package unnamed;

public final class MessageFactory2 {
    private MessageFactory2() {}

    public static MessageStanza create(String to, GeoLocation geoloc, String stanza) {
        MessageStanza message = new MessageStanza();
        message.to = to;
        message.body = stanza;
        GeolocExtension extension = new GeolocExtension();
        extension.geolocInfo = geoloc;
        message.addChild(extension);

        return message;
    }
}
