/*
 * Callbacks for activation with a width, for deactivation, and for a selected key.
 */
package unnamed;

public interface StatusListener {
	void onActivated(int width);

	void onDeactivated();

	void onKeySelected(int key);
}
