/*
 * Supplies the fixed value 0x17 from getValue for this NamedOwnedItem.
 */
package unnamed;

public final class TypeCodeProvider extends NamedOwnedItem {
    public final int getValue() {
        return 0x17;
    }
}
