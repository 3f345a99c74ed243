/*
 * Callback interface with a single event method that takes no arguments.
 */
package unnamed;

public interface Notifier {
    void onEvent();
}
