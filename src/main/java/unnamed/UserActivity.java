package unnamed;

/**
 * When the user last pressed a key in the contact list.
 */
final class UserActivity {

    static long lastInput;

    private UserActivity() {
    }

    static void notifyInput() {
        lastInput = System.currentTimeMillis();
    }
}
