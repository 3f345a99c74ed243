/*
 * Creates a mechanism-1 auth whose initial response is a NUL, the authId, a NUL and then the
 * password.
 */
package unnamed;

public final class SaslAuthFactory {

    private SaslAuthFactory() {
    }

    public static SaslAuth plainAuth(String authId, String password) {
        final SaslAuth auth = new SaslAuth(1);
        auth.initialResponse = '\0' + authId + '\0' + password;
        return auth;
    }
}
