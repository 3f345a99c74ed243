package unnamed;

/**
 * Start-up of the server MIDlet: reads the state it saved on its last run.
 */
final class Bootstrap {
    private Bootstrap() {
    }

    static void init() {
        AppState.state.load();
    }
}
