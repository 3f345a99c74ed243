/*
 * Holds no state, and the constructor ignores its DataForm argument.
 */
package unnamed;

public final class Settings2 {

    public Settings2(DataForm template) {
	super();
    }
}
