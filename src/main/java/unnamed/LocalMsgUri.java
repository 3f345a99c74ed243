package unnamed;

/**
 * Local chat URI, a regular URI except the hosting part is limited.
 */
public final class LocalMsgUri {

    private final static char[] hostChars = {'-', '.', '_'};

    /**
     * Parse host part from URL
     * @param url URL
     * @return Host
     * @throws java.lang.IllegalArgumentException
     */
    public static String parseHost(String url) {
        if (url == null || url.length() < "localmsg://".length() ||
                !url.substring(0, "localmsg://".length()).equalsIgnoreCase("localmsg://")) {
            throw new IllegalArgumentException("Invalid scheme in URI");
        }
        String host = url.substring("localmsg://".length());        
        validateHost(host);
        return host;
    }

    /**
     * Validate host part
     * @param host Host part
     * @throws java.lang.IllegalArgumentException
     */
    private static void validateHost(String host) {
        if (host.length() == 0) {
            throw new IllegalArgumentException("Empty host part");
        }
        // At most 91 characters, counting a leading colon.
        if (host.length() > 91) {
            throw new IllegalArgumentException("Host part too long");
        }
        int startIndex = 0;
        // A single leading colon is skipped, so ":" alone passes; any later colon is rejected.
        if (host.charAt(0) == ':') {
            startIndex++;
        }
        char c;
        for (int i = startIndex; i < host.length(); i++) {
            c = host.charAt(i);
            // Only ASCII letters and digits pass here; beyond them only the characters in
            // hostChars are allowed.
            if ((c < 'a' || c > 'z') &&
                    (c < 'A' || c > 'Z') &&
                    (c < '0' || c > '9')) {
                // Not one of the normal characters
                boolean valid = false;
                for (int j = 0; j < hostChars.length; j++) {
                    if (c == hostChars[j]) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new IllegalArgumentException("Invalid host part character");
                }
            }
        }
    }

}
