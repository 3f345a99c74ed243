/*
 * Identifiable implementation whose getKind always returns the fixed kind 2.
 */
package unnamed;

public final class ValueProvider implements Identifiable {
    public final int getKind() {
        return 2;
    }
}
