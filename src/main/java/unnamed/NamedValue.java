package unnamed;

/**
 * Holds a name fixed at construction. Null is accepted as the name.
 */
public class NamedValue {
    final String name;

    /**
     * Constructor of the class
     */
    public NamedValue(final String name) {
        this.name = name;
    }
}
