/*
 * Stand-in for JSR-179 javax.microedition.location.Landmark: a named place. The address (an
 * AddressInfo in JSR-179) is not kept: the code passes none.
 */
package javax.microedition.location;

public class Landmark {
    private String name;
    private String description;
    private QualifiedCoordinates coordinates;
    /** Given by the LandmarkStore that holds it; -1 while it is in none. */
    int id = -1;

    public Landmark(String name, String description, QualifiedCoordinates coordinates, Object addressInfo) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
        this.description = description;
        this.coordinates = coordinates;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
