/*
 * Immutable pairing of an int code with a name.
 */
package unnamed;

public final class UiFunction {
	public final int code;
	public final String name;

	public UiFunction(int code, String name) {
		this.code = code;
		this.name = name;
	}
}
