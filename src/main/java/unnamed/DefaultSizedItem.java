/*
 * Implements ValueProvider2 with a constant value of 20 and a public challenge field.
 */
package unnamed;

public final class DefaultSizedItem 
        implements ValueProvider2 {
    public String challenge = null;
    
    public final int getValue() {
        return 20;
    }
}
