/*
 * A NamedOwnedItem whose getValue always returns the constant 24.
 */
package unnamed;

public final class FixedHeightList extends NamedOwnedItem {
    
    public final int getValue() {
        return 24;
    }
}
