package unnamed;

/**
 * Error log of the client.
 */
public final class Log {
    public static void error(String message) {
        System.err.println(message);
    }
}
