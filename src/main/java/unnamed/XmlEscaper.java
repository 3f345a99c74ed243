/*
 * Converts between the five XML special characters and their entity forms, and wraps opening and
 * closing local message protocol connections. Both text methods pair SPECIAL_CHARS and ENTITIES by
 * index, return null for null, and return the input itself when nothing changes. Opening a
 * connection turns IOException into an unchecked throw, and closing ignores null and any failure.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import javax.microedition.io.Connector;

public final class XmlEscaper {

    /**
     * Parallel arrays: the character at each index matches the entity at the same index.
     */
    private static final char[] SPECIAL_CHARS = {'&', '"', '\'', '>', '<'};
    private static final String[] ENTITIES = {"&amp;", "&quot;", "&apos;", "&gt;", "&lt;"};

    public static final String unescapeXml(String inputString) {
        if (inputString == null) {
            return inputString;
        }
        int lastPos = 0;
        int copyPos = 0;
        int startPos;
        StringBuffer buff = null;
        // Each pass finds the next '&' and the next ';' after it, and the loop ends when either is
        // missing.
        while (((startPos = inputString.indexOf('&', lastPos)) > -1)
                && ((lastPos = inputString.indexOf(';', startPos)) != -1)) {
            // the entity starts at the last ampersand before its semicolon
            startPos = inputString.lastIndexOf('&', lastPos);
            String entity = inputString.substring(startPos, lastPos + 1);
            // Only spans of up to six characters can match, and "&quot;" and "&apos;" are the
            // longest at exactly six.
            if (lastPos - startPos < 6) {
                for (int i = 0; i < ENTITIES.length; i++) {
                    if (entity.equals(ENTITIES[i])) {
                        if (buff == null) {
                            buff = new StringBuffer(inputString.length());
                        }
                        buff.append(inputString.substring(copyPos, startPos));
                        buff.append(SPECIAL_CHARS[i]);
                        // copyPos moves only past a match, so unrecognised entities stay in the
                        // text. For example, "a &lt; b" becomes "a < b".
                        copyPos = lastPos + 1;
                    }
                }
            }
        }
        if (buff != null) {
            if (copyPos < inputString.length()) {
                buff.append(inputString.substring(copyPos));
            }
            return buff.toString();
        }
        return inputString;
    }

    public static final String escapeXml(String inputString) {
        if (inputString == null) {
            return inputString;
        }
        int strlen = inputString.length();
        int lastPos = 0;
        StringBuffer buff = null;
        for (int pos = 0; pos < strlen; pos++) {
            char c = inputString.charAt(pos);
            int i = SPECIAL_CHARS.length - 1;
            // Scans the table from the end, and i ends at -1 when c is not special.
            while ((i >= 0) && (c != SPECIAL_CHARS[i])) {
                i--;
            }
            if (i >= 0) {
                if (buff == null) {
                    // For "a<b" the result is "a&lt;b". The buffer starts with four spare
                    // characters and grows when more are needed.
                    buff = new StringBuffer(inputString.length() + 4);
                }
                buff.append(inputString.substring(lastPos, pos));
                buff.append(ENTITIES[i]);
                lastPos = pos + 1;
            }
        }
        if (buff != null) {
            if (lastPos < strlen) {
                buff.append(inputString.substring(lastPos));
            }
            return buff.toString();
        }
        return inputString;
    }

    public static synchronized LocalMessageProtocolConnection openLocalConnection(String uri) {
        try {
            // Opens read-write with timeout exceptions requested, and an IOException reaches the
            // caller unchecked through rethrow.
            return (LocalMessageProtocolConnection) Connector.open(uri, Connector.READ_WRITE, true);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public static synchronized void closeLocalConnection(LocalMessageProtocolConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
