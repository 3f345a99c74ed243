/*
 * Builds a message stanza to one recipient with a text body and a child extension that carries the
 * given geolocation.
 */
package unnamed;

public final class LocationMessageFactory {
    private LocationMessageFactory() {}

    public static MessageStanza create(String to, GeoLocation geoloc, String body) {
        MessageStanza message = new MessageStanza();
        message.to = to;
        message.body = body;
        GeolocExtension extension = new GeolocExtension();
        extension.geolocInfo = geoloc;
        message.addChild(extension);

        return message;
    }
}
