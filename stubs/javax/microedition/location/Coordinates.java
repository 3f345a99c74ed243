/*
 * Stand-in for JSR-179 javax.microedition.location.Coordinates (the Location API for J2ME),
 * which MicroEmulator does not have: a point on the WGS84 ellipsoid.
 */
package javax.microedition.location;

public class Coordinates {
    private static final double EARTH_RADIUS = 6371008.8;

    private double latitude;
    private double longitude;
    private float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /** Great-circle distance in metres (on a sphere of the mean earth radius). */
    public float distance(Coordinates to) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }
}
