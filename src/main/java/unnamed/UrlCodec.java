/*
 * Percent-encodes a string for URLs. The text becomes UTF-8 bytes, and each byte outside the
 * unreserved set becomes '%' followed by two uppercase hex digits. The resulting ASCII bytes are
 * turned back into a String. Null or empty input, and an empty byte result, both yield null rather
 * than an empty string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class UrlCodec {
    private UrlCodec() {
    }

    public static final String encode(String source) {
        return encodeFormValue(source, false);
    }

    /**
     * With form true a space becomes '+' instead of %20; encode always passes false.
     */
    public static final String encodeFormValue(String source, boolean form) {
        if ((source == null) || (source.length() == 0)) return null;
        byte[] bytes = encodeBytes(toUtf8Bytes(source), form);
        if ((bytes == null) || (bytes.length == 0)) return null;
        return utf8String(bytes);
    }

    // Percent-encodes everything except unreserved characters; in form mode a space becomes '+'
    private static byte[] encodeBytes(byte[] input, boolean form) {
        if ((input == null) || (input.length == 0)) return null;
        // A capacity of 3 per input byte covers the worst case, where every byte is escaped.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(3 * input.length);
        try {
            for (int i = 0; i < input.length; i++) {
                byte b = input[i];
                // The kept bytes are the ASCII codes for A–Z, a–z, 0–9, '-', '.', '_' and '~'. Any
                // non-ASCII UTF-8 byte is negative as a Java byte, so it always falls through to
                // escaping.
                if (((b >= 65) && (b <= 90)) || ((b >= 97) && (b <= 122)) || ((b >= 48) && (b <= 57)) || (b == 45) || (b == 46) || (b == 95) || (b == 126)) {
                    baos.write(b);
                } else if ((form) && (b == 32)) {
                    baos.write(43);
                } else {
                    byte[] encoded = new byte[3];
                    // 37 is the ASCII '%', as 43 above is '+'. The nibble masks keep the digits in
                    // 0..15 even for negative bytes: 0xC3 sign-extends, but & 0xF0 >> 4 gives 12,
                    // so it is written as %C3.
                    encoded[0] = 37;
                    encoded[1] = toHexDigit((byte) ((b & 0xF0) >> 4));
                    encoded[2] = toHexDigit((byte) (b & 0xF));
                    baos.write(encoded);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    private static final byte[] toUtf8Bytes(String source) {
        try {
            return source.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException();
        }
    }

    private static final String utf8String(byte[] utf8) {
        try {
            return new String(utf8, "UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Maps 0..9 to '0'..'9' by adding 48, and 10..15 to 'A'..'F' by adding 55; for example 12 + 55
     * = 67, which is 'C'.
     */
    private static final byte toHexDigit(byte value) {
        return value > 9 ? (byte) (value + 55) : (byte) (value + 48);
    }
}
