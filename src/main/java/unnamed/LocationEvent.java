package unnamed;

/**
 * A position (XEP-0080 geoloc) that a contact sent, with the JID it came from.
 */
public final class LocationEvent {
    private String from = null;
    private GeoLocation location = null;

    public final void setName(String from) {
        this.from = from;
    }

    public final void setPayload(GeoLocation location) {
        this.location = location;
    }

    public final String getFrom() {
        return this.from;
    }

    public final GeoLocation getLocation() {
        return this.location;
    }
}
