/*
 * Supplies the fixed value 19 through ValueProvider2.
 */
package unnamed;

public final class IntConstantProvider implements ValueProvider2 {

    public final int getValue() {
        return 19;
    }
}
