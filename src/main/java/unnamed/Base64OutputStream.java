/*
 * Decodes Base64 characters written to it into binary bytes, buffers the decoded bytes and pushes
 * each full buffer to a wrapped output stream, while optionally feeding the same bytes to a
 * MessageDigest and counting them. Non-whitespace characters are gathered four at a time in
 * pending. Each complete group becomes a 24-bit value that is split into up to three bytes, with
 * '=' padding cutting off the second or third byte. writeByte fills buffer and calls flushBuffer
 * when it is full, and flush and close push any partial buffer. After close the wrapped stream
 * reference is null, so later flushes still update the digest and count but write nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Translates Base64 to binary data.
 */
public final class Base64OutputStream extends OutputStream {
    /**
     * Set to null by close; flushBuffer and flush both check it before use.
     */
    private OutputStream out;
    /**
     * Holds up to four Base64 characters of the current group, with pendingCount as the next free
     * slot; a partial group survives between calls.
     */
    private byte[] pending;
    private int pendingCount;
    /**
     * Only the first bufferCount bytes hold pending output; flushBuffer resets the count, not the
     * contents.
     */
    public byte[] buffer;
    private int bufferCount;
    /**
     * Stays null unless the three-argument constructor got a non-null algorithm; it is then
     * updated with every flushed chunk.
     */
    public MessageDigest digest;
    /**
     * Total number of bytes written to the output stream.
     */
    public int totalWritten;

    /**
     * A null algorithm leaves digest null so no hashing happens; an unknown name makes
     * MessageDigest.getInstance throw NoSuchAlgorithmException out of the constructor.
     */
    public Base64OutputStream(OutputStream output, int bufferSize, String algorithm) throws NoSuchAlgorithmException {
        this(output, 512);
        if (algorithm != null) {
            digest = MessageDigest.getInstance(algorithm);
        }
    }

    /**
     * @param output       - output stream.
     * @param bufferSize - size of buffer before flushing it to the output.
     */
    public Base64OutputStream(OutputStream output, int bufferSize) {
        out = output;
        pending = new byte[4];
        pendingCount = 0;
        buffer = new byte[bufferSize];
        bufferCount = 0;
        totalWritten = 0;
    }

    /**
     * The finally block closes the wrapped stream and drops the reference even when flushing
     * throws.
     */
    public final void close() throws IOException {
        try {
            flush();
        } finally {
            IoUtils.closeOutput(out);
            out = null;
        }
    }

    /**
     * Appends Base64 char, skips at white spaces. Decodes Base64 by for bytes
     * at once and writes bytes to the stream.
     */
    public final void write(int c) throws IOException {
        // The int is cast to char, so only its low 16 bits count.
        writeChar((char) c);
    }

    /**
     * Example: "TWE=" gives 19, 22, 4 and 0, so tripleValue is 0x4D6100; the bytes 0x4D and 0x61
     * ('M', 'a') are written and the third is skipped because pending[3] is '='.
     */
    public final void writeChar(char c) throws IOException {
        if (MiscUtil.isWhitespace(c)) return;
        pending[pendingCount++] = (byte) c;

        if (pendingCount == 4) {
            // The count is reset before decoding, so if base64Value throws, the bad group is
            // dropped and the next character starts a fresh group.
            pendingCount = 0;
            int tripleValue = (base64Value(pending[0]) << 18) +
                    (base64Value(pending[1]) << 12) +
                    (base64Value(pending[2]) << 6) +
                    base64Value(pending[3]);

            writeByte((tripleValue >> 16) & 0xFF);

            // Padding is tested on the raw character, because '=' decodes to 0 and cannot be told
            // apart from 'A' by value.
            if (pending[2] == '=') return;
            writeByte((tripleValue >> 8) & 0xFF);

            if (pending[3] == '=') return;
            writeByte(tripleValue & 0xFF);
        }

    }

    /**
     * Runs the same decoding as writeChar over a slice of the array; only the upper bound is
     * checked here.
     */
    public final void writeChars(char[] buffer, int offset, int count) throws IOException {
        int lastIndex = offset + count;
        if (lastIndex > buffer.length) {
            throw new IndexOutOfBoundsException("Last index exeeds buffer size " + lastIndex + ">" + buffer.length + ".");
        }
        for (int i = offset; i < lastIndex; i++) {
            char c = buffer[i];
            if (MiscUtil.isWhitespace(c)) continue;
            pending[pendingCount++] = (byte) c;

            if (pendingCount == 4) {
                pendingCount = 0;
                int tripleValue = (base64Value(pending[0]) << 18) +
                        (base64Value(pending[1]) << 12) +
                        (base64Value(pending[2]) << 6) +
                        base64Value(pending[3]);

                writeByte((tripleValue >> 16) & 0xFF);

                // continue instead of return, so the remaining characters of the array are still
                // decoded after a padded group.
                if (pending[2] == '=') continue;
                writeByte((tripleValue >> 8) & 0xFF);

                if (pending[3] == '=') continue;
                writeByte(tripleValue & 0xFF);
            }
        }
    }

    /**
     * Writes a byte to the buffer.
     */
    private final void writeByte(int b) throws IOException {
        // The buffer is flushed the moment it fills, so bufferCount is always below buffer.length
        // when this returns.
        buffer[bufferCount++] = (byte) b;
        if (bufferCount == buffer.length)
            flushBuffer();
    }

    /**
     * Flushes the buffer to the stream output.
     */
    private final void flushBuffer() throws IOException {
        if (out != null) {
            out.write(buffer, 0, bufferCount);
        }
        if (digest != null) {
            digest.update(buffer, 0, bufferCount);
        }
        // Counts bytes as they leave the buffer, whether or not a stream is attached; bytes still
        // buffered are not yet included.
        totalWritten += bufferCount;
        bufferCount = 0;
    }

    /**
     * Flushes the buffer to the stream, flushes the stream, doesn't close it.
     */
    public final void flush() throws IOException {
        // Skips an empty flushBuffer, then flushes the wrapped stream if it is still open.
        if (bufferCount > 0)
            flushBuffer();
        if (out != null)
            out.flush();
    }

    /**
     * Maps the standard Base64 alphabet to 0..63 ('A'-'Z' 0-25, 'a'-'z' 26-51, '0'-'9' 52-61, '+'
     * 62, '/' 63); '=' yields 0 so padding adds no bits, and any other character throws an
     * IOException with no message.
     */
    private static int base64Value(int c) throws IOException {
        int value;
        if (c >= 'A' && c <= 'Z') {
            value = c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            value = c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            value = c - '0' + 52;
        } else if (c == '+') {
            value = 62;
        } else if (c == '/') {
            value = 63;
        } else if (c == '=') {
            return 0;
        } else {
            throw new IOException();
        }
        return value;
    }
}
