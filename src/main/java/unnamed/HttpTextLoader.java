/*
 * Downloads a text resource over HTTP or HTTPS and returns it as a String. Any other scheme is
 * rejected with IllegalArgumentException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpTextLoader {

    private HttpTextLoader() {
    }

    public static String loadText(String uri) {
        if ((!uri.startsWith("http://")) && (!uri.startsWith("https://"))) {
            throw new IllegalArgumentException("loadTextFile: Only http and https supported");
        }
        HttpConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpConnection) Connector.open(uri);
            // Any status other than 200 becomes an IOException, which reaches the caller unchecked
            // through rethrow.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Invalid response");
            }
            is = connection.openInputStream();
            String enc = connection.getEncoding();
            // When the connection reports no encoding, the body is decoded as UTF-8.
            if (enc == null) {
                enc = "UTF-8";
            }
            return new String(IoUtils.readAll(is), enc);
        } catch (IOException e) {
            // rethrow never returns. The throw keyword only tells the compiler that this path ends
            // here.
            throw rethrow(e);
        } finally {
            // The stream and the connection are closed on every path, including failures that
            // happen before the stream is opened.
            IoUtils.closeInput(is);
            IoUtils.closeConnection(connection);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
