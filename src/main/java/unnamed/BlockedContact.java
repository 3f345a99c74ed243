/*
 * Holds one position with an optional name, description, altitude, two accuracies and a timestamp,
 * where any unknown float is NaN. It can be built from given values, from a RadioMeasure's
 * latitude and longitude, or from a GeoLocation's XML, where lat and lon must parse and every
 * other child is optional. Equality takes the name exactly and the coordinates within 1e-6, and
 * hashCode follows the name alone so that it stays consistent with that looser test. writeState
 * and readState share one field order, which fixes the stored layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A location: a named place (own, stored as a landmark) or one a contact shared (XEP-0080).
 */
public final class BlockedContact implements Persistable {
    public String name = null;
    public String description = null;
    public float latitude = Float.NaN;
    public float longitude = Float.NaN;
    public float altitude = Float.NaN;
    public float horizontalAccuracy = Float.NaN;
    public float verticalAccuracy = Float.NaN;
    /**
     * Milliseconds since the epoch at creation; the GeoLocation constructor replaces it only when
     * the XML has a timestamp child.
     */
    public long timestamp = System.currentTimeMillis();
    /** Kept in the list of own places. */
    public boolean stored = false;
    public boolean userDefined = false;
    public boolean blocked = false;
    /** The JSR-179 landmark it was read from or saved as, if any. */
    public Object landmark = null;

    public BlockedContact() {
    }

    public BlockedContact(String name, float latitude, float longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy, Object landmark) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.landmark = landmark;
    }

    /**
     * Only latitude and longitude are taken, narrowed from double to float; altitude, accuracies
     * and landmark keep their defaults.
     */
    public BlockedContact(String name, RadioMeasure measure) {
        this.name = name;
        this.latitude = (float) measure.getLatitude();
        this.longitude = (float) measure.getLongitude();
    }

    /** From a contact's &lt;geoloc/&gt;; lat and lon are required. */
    public BlockedContact(GeoLocation location) {
        // A null location and a location without XML end in the same exception, so callers handle
        // one case.
        XmlElement xml = location != null ? location.xml : null;
        if (xml == null) {
            throw new IllegalArgumentException("no geoloc");
        }
        // Any RuntimeException while reading or parsing lat or lon, such as a number that does not
        // parse, becomes IllegalArgumentException, so the object is never built with a missing
        // coordinate.
        try {
            this.latitude = Float.parseFloat(xml.getChildText("lat").trim());
            this.longitude = Float.parseFloat(xml.getChildText("lon").trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad geoloc");
        }
        // Altitude and accuracy are optional: a missing or unparsable value gives NaN instead of
        // an exception; verticalAccuracy is not read here and stays NaN.
        this.altitude = parseFloat(xml.getChildText("alt"));
        this.horizontalAccuracy = parseFloat(xml.getChildText("accuracy"));
        this.description = xml.getChildText("description");
        // getDate is called only when the child is present; otherwise the creation time set by the
        // field initialiser stays.
        if (xml.getChildText("timestamp") != null) {
            this.timestamp = xml.getDate("timestamp").getTime();
        }
    }

    /**
     * Null text and text that is not a number both map to NaN, the value used throughout for
     * unknown.
     */
    private static float parseFloat(String text) {
        try {
            return text == null ? Float.NaN : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /** The value as geoloc text, or null when unknown. */
    public static String toGeolocText(float value) {
        // NaN maps to null so the caller can tell an unknown value from a number.
        return Float.isNaN(value) ? null : Float.toString(value);
    }

    /**
     * Two NaNs count as equal and NaN never equals a number; otherwise, for example, 1.0 and
     * 1.0000005 with epsilon 1e-6 are equal.
     */
    public static boolean approxEquals(double a, double b, double epsilon) {
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return Double.isNaN(a) && Double.isNaN(b);
        }
        return Math.abs(a - b) <= epsilon;
    }

    /** Distance in metres (equirectangular approximation). */
    public final double distanceTo(BlockedContact other) {
        // Scales the longitude difference by the cosine of the mean latitude, takes Pythagoras
        // with the latitude difference in radians and multiplies by an Earth radius of 6371000 m;
        // two points on the equator 0.001 degrees apart give 0.001 × π/180 × 6371000 ≈ 111 m.
        double lat1 = Math.toRadians(this.latitude);
        double lat2 = Math.toRadians(other.latitude);
        double x = Math.toRadians(other.longitude - this.longitude) * Math.cos((lat1 + lat2) / 2);
        double y = lat2 - lat1;
        return 6371000.0 * Math.sqrt(x * x + y * y);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BlockedContact)) {
            return false;
        }
        BlockedContact other = (BlockedContact) obj;
        return MiscUtil.objectsEqual(this.name, other.name)
                && approxEquals(this.latitude, other.latitude, 1e-6)
                && approxEquals(this.longitude, other.longitude, 1e-6);
    }

    public int hashCode() {
        // equals allows a small difference in position: only the name may be hashed
        return this.name == null ? 0 : this.name.hashCode();
    }

    /**
     * The order here must match readState field for field; landmark is not written, so an object
     * read back has a null landmark.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        IoUtils.writeNullableString(this.name, out);
        IoUtils.writeNullableString(this.description, out);
        out.writeFloat(this.latitude);
        out.writeFloat(this.longitude);
        out.writeFloat(this.altitude);
        out.writeFloat(this.horizontalAccuracy);
        out.writeFloat(this.verticalAccuracy);
        out.writeLong(this.timestamp);
        out.writeBoolean(this.stored);
        out.writeBoolean(this.userDefined);
        out.writeBoolean(this.blocked);
    }

    /**
     * Expects exactly the order writeState uses; reading a stream in another layout misassigns
     * every later field.
     */
    public final void readState(DataInputStream in) throws IOException {
        this.name = IoUtils.readNullableString(in);
        this.description = IoUtils.readNullableString(in);
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
        this.altitude = in.readFloat();
        this.horizontalAccuracy = in.readFloat();
        this.verticalAccuracy = in.readFloat();
        this.timestamp = in.readLong();
        this.stored = in.readBoolean();
        this.userDefined = in.readBoolean();
        this.blocked = in.readBoolean();
    }
}
