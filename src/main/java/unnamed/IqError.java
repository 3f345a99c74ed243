/*
 * Reports the fixed value 21 through ValueProvider2 and carries no state.
 */
package unnamed;

public final class IqError implements ValueProvider2 {
	public final int getValue() {return 21;}
}
