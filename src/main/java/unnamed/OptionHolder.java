/*
 * Holds a string value and an enabled flag; getValue always returns the constant 32.
 */
package unnamed;

public final class OptionHolder implements ValueProvider2 {
    
    public String value;

    public boolean enabled = false;

    public OptionHolder() {
        this.value = null;
    }

    public final int getValue() {
        return 32;
    }
}
