/*
 * Supplies a fixed integer through ValueProvider2; getValue always returns 1003.
 */
package unnamed;

public final class VersionProvider implements ValueProvider2 {
    public VersionProvider() {
    }
    
    public final int getValue() {
        return 1003;
    }
}
