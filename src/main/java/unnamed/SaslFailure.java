/*
 * A ValueProvider2 whose getValue always returns the constant 18.
 */
package unnamed;

public final class SaslFailure implements ValueProvider2 {

	public final int getValue() {
		return 18;
	}
}
