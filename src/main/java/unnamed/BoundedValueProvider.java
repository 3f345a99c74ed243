/*
 * ValueProvider2 implementation whose getValue always returns the fixed value 17.
 */
package unnamed;

public final class BoundedValueProvider implements ValueProvider2 {
    public final int getValue() {
        return 17;
    }
}
