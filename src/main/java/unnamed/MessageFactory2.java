package unnamed;

public final class MessageFactory2 {
    private MessageFactory2() {}

    public static Message3 create(String to, GeoLocation geoloc, String stanza) {
        Message3 message = new Message3();
        message.to = to;
        message.body = stanza;
        GeolocExtension extension = new GeolocExtension();
        extension.geolocInfo = geoloc;
        message.addChild(extension);

        return message;
    }
}
