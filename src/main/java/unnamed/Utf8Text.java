/*
 * Keeps a string as UTF-8 bytes together with a timestamp and decodes them back on each getText
 * call. A null value makes the constructor throw NullPointerException.
 */
package unnamed;

final class Utf8Text {

    private byte[] bytes;

    public final long timestamp;

    public Utf8Text(long timestamp_, String value) {
        this.timestamp = timestamp_;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException();
        }
    }

    public final String getText() {
        try {
            return new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new IllegalStateException();
        }
    }
}
