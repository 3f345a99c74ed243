package unnamed;

/**
 * A view that shows texts of the current language and redraws them when it changes.
 */
public interface SettingsView {
    void refresh();
}
