package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import javax.microedition.io.Connection;

/**
 * Utility class for various I/O methods like closing and reading resources.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static String defaultPrefix = null;

    /**
     * Closes the connection if non-null and swallows any exception from close, so a call in a
     * finally block cannot replace an exception already thrown.
     */
    public static void closeConnection(Connection conn) {

        try {
            if (null != conn) {
                conn.close();
            }
        } catch (Exception error_) {
        }
    }

    /**
     * Same null-tolerant, exception-swallowing close as closeConnection.
     */
    public static void closeInput(InputStream stream) {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (Exception error_) {
        }
    }

    public static void closeOutput(OutputStream stream) {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (Exception error_) {
        }
    }

    public static void closeWriter(Writer stream) {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (Exception error_) {
        }
    }

    /**
     * Prefixes the given path with file:// unless it already starts with it.
     * 
     * @return the file url, or null for a blank path
     */
    public static String toFileUrl(String fileUrl) {
        if (fileUrl == null || fileUrl.trim().length() == 0) {
            return null;
        }

        fileUrl = fileUrl.replace('\\', '/');

        if (!(fileUrl.length() >= "file://".length()
                && fileUrl.substring(0, "file://".length()).equals("file://"))) {
            return "file://" + fileUrl;
        }
        return fileUrl;
    }

    /**
     * Removes a leading file:// from the given location.
     */
    public static final String stripFileUrl(final String providerLocation) {
        String providerLoc = providerLocation;
        if (providerLocation != null) {
            if (providerLoc.startsWith("file://")) {
                providerLoc = providerLoc.substring("file://".length());
            }
        }
        return providerLoc;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        return readStream(in, null);
    }

    private static byte[] readStream(InputStream in, AccountListener listener) throws IOException {

        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            int read = 0;
            byte[] buffer = new byte[0x200];

            // Reads in 512-byte chunks until read returns -1; a read of zero bytes just loops
            // again.
            do {
                read = in.read(buffer);
                if (read > 0)
                    out.write(buffer, 0, read);
            } while (read >= 0);
        } finally {
            // Both streams are closed even when a read throws, and the caller's input stream is
            // closed too, so it cannot be reused.
            closeOutput(out);
            closeInput(in);
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available here.
        return out.toByteArray();
    }

    /**
     * Read string value including null value. 
     * <p> 1 byte null or any; read String utf-8. 
     * </p>
     *
     * @return value or null
     */
    public static final String readNullableString(final DataInputStream in) throws IOException {
        // Format is one boolean byte, true meaning present, followed only then by a readUTF
        // string; it must match writeNullableString.
        final boolean nullOrNot = in.readBoolean();
        String value = null;
        if (nullOrNot) {
            value = in.readUTF();
        }
        return value;
    }

    /**
     * Write string value including null value. 
     * <p> 1 byte null or any; write String utf-8. 
     * </p>
     */
    public static final void writeNullableString(final String value, final DataOutputStream out) throws IOException {
        // Null is written as a single false byte, while an empty string writes true plus a zero
        // length, so it reads back as empty, not null.
        if (value == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(value);
        }
    }



}
