/*
 * Base64-encodes bytes. Each write gathers input into a three-byte group, and every full group
 * becomes four alphabet characters passed to writeByte. writeByte fills either a byte array or a
 * char array and hands a full buffer to flushBuffer. flush pads a last partial group with '=' and
 * sends on what is buffered, and close flushes and then closes the sinks. encode runs a private
 * instance with no sink and a byte buffer sized exactly for the result, so the output stays in
 * that buffer; encodeString turns text into bytes and reuses encode.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * OutputStream that encodes the written bytes as Base64, either into an
 * internal byte buffer or through a writer.
 */
public final class Base64EncoderStream extends OutputStream {

    /**
     * A 6-bit index 0..63 picks the output character, e.g. 0 is 'A', 26 is 'a' and 63 is '/'.
     */
    private static byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /**
     * Encodes the string, in the given charset or the default one, as Base64.
     */
    public static final String encodeString(String text, String charset, boolean saslBase64) throws java.io.IOException {
        byte[] bytes = null;
        if (text.length() == 0) {
            return "";
        }
        // A null charset means the platform default; an unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        if (charset == null) {
            bytes = text.getBytes();
        } else {
            bytes = text.getBytes(charset);
        }
        final boolean wrapLines = false;
        final int length = (bytes.length == 0) ? 0 : (bytes.length);
        if (length == 0) {
            return new String();
        }

        final byte[] data = encode(bytes);
        String s_enc = new String(data);
        if (wrapLines) {
            StringBuffer buf = new StringBuffer(s_enc);
            int pos = 76;
            while (pos < buf.length()) {
                buf = buf.insert(pos, "\r\n");
                pos += 76 + 2;
            }

            s_enc = buf.toString();
        }
        return s_enc;
    }

    public static final byte[] encode(final byte[] data) throws IOException {

        final byte[] b64 = new byte[0];
        {
            if (data.length == 0) {
                return b64;
            }
        }
        // 4 output characters for every started group of 3 input bytes
        int len = (data.length <= 0) ? 0 : 4 * ((data.length + 2) / 3);
        // With no sink and exactly len bytes of buffer, the last output byte fills it, flushBuffer
        // then only adds len to totalWritten, and the result stays in byteBuffer. E.g. 5 input
        // bytes give len = 4 * ((5 + 2) / 3) = 8, always a multiple of 4 as init requires.
        Base64EncoderStream b64out = new Base64EncoderStream((OutputStream) null, len);
        b64out.write(data);
        b64out.flush();
        // If the counted total equals the allocation, the buffer itself is returned; otherwise it
        // returns a copy of the first totalWritten bytes.
        byte[] b64out_buf = (b64out.totalWritten != len) ? new byte[b64out.totalWritten] : b64out.byteBuffer;
        if (b64out_buf != b64out.byteBuffer) {
            System.arraycopy(b64out.byteBuffer, 0, b64out_buf, 0, b64out_buf.length);
        }
        return b64out_buf;
    }

    private Base64EncoderStream(OutputStream outstream, int bufSize) {
        final byte[] bytes = new byte[bufSize];
        this.byteBuffer = bytes;

        this.charBuffer = null;
        this.outputStream = null;
        bufferSize = bufSize;
        init(bufSize);
    }

    /**
     * Writer mode always uses a 4096-char buffer, whatever bufSize is, and passes it to the writer
     * each time it fills.
     */
    public Base64EncoderStream(OutputStreamWriter outStream, int bufSize) {
        this.charBuffer = new char[4096];
        this.byteBuffer = null;
        this.outputStream = null;
        this.writer = outStream;
        bufferSize = 4096;

        init(4096);
    }


    private void init(final int bufSize) {
        if ((bufSize % 4) != 0) {
            throw new IllegalArgumentException();
        }
        this.totalWritten = 0;
        this.bufferPos = 0;
        this.pending = new int[3];
        this.pendingCount = 0;
    }


    final public void write(int b) throws IOException {

        // Masking to 0..255 keeps negative bytes from sign-extending into the shifts. Three held
        // bytes split into four 6-bit indexes: 77, 97, 110 give 19, 22, 5, 46, which is "TWFu".
        this.pending[this.pendingCount++] = b & 0xFF;
        if (this.pendingCount == 3) {
            writeByte(alphabet[((this.pending[0] >>> 2) & 0x3f)]);
            writeByte(alphabet[(((this.pending[0] << 4) | (this.pending[1] >>> 4)) & 0x3f)]);
            writeByte(alphabet[(((this.pending[1] << 2) | (this.pending[2] >>> 6)) & 0x3f)]);
            writeByte(alphabet[(this.pending[2] & 0x3f)]);
            this.pendingCount = 0;
        }
    }

    /**
     * A group left incomplete stays in pending across calls until more bytes or flush arrive.
     */
    final public void write(byte[] _data, final int p_off, final int pdlen) throws IOException {
        int p = p_off;
        final int pmax = p_off + pdlen;

        for (; p < pmax; p++) {
            this.pending[this.pendingCount++] = _data[p] & 0xFF;
            if (this.pendingCount == 3) {
                writeByte(alphabet[((this.pending[0] >>> 2) & 0x3f)]);
                writeByte(alphabet[(((this.pending[0] << 4) | (this.pending[1] >>> 4)) & 0x3f)]);
                writeByte(alphabet[(((this.pending[1] << 2) | (this.pending[2] >>> 6)) & 0x3f)]);
                writeByte(alphabet[(this.pending[2] & 0x3f)]);
                this.pendingCount = 0;
            }
        }

        return;
    }


    /**
     * Writes the pending bytes with padding and flushes the buffer.
     */
    public final void flush() throws IOException {

        // One leftover byte gives two characters and "==", and two give three and "=", with the
        // missing bits zero: the lone byte 77 gives "TQ==". Called before the input ends, flush
        // therefore puts padding inside the output.
        switch (this.pendingCount) {
            case 1: {
                writeByte(alphabet[((this.pending[0] >>> 2) & 0x3f)]);
                writeByte(alphabet[((this.pending[0] << 4) & 0x3f)]);
                writeByte('=');
                writeByte('=');
                this.pendingCount = 0;
                break;
            }
            case 2: {
                writeByte(alphabet[((this.pending[0] >>> 2) & 0x3f)]);
                writeByte(alphabet[(((this.pending[0] << 4) | (this.pending[1] >>> 4)) & 0x3f)]);
                writeByte(alphabet[((this.pending[1] << 2) & 0x3f)]);
                writeByte('=');
                this.pendingCount = 0;
                break;
            }
            default:
            {
            }
        }

        if (this.bufferPos > 0) {
            flushBuffer();
        }
        if (this.outputStream != null) {
            this.outputStream.flush();
        }
        if (this.writer != null) {
            this.writer.flush();
        }
    }

    final private void writeByte(int val) throws IOException {
        if (this.byteBuffer != null) {
            this.byteBuffer[this.bufferPos++] = (byte) val;
        } else {
            this.charBuffer[this.bufferPos++] = (char) (val & 0xFF);
        }

        if (this.bufferPos == this.bufferSize) {
            flushBuffer();
        }
    }

    /**
     * Without a sink, as in encode, nothing is sent, but the count still grows and bufferPos
     * resets, so later characters would overwrite the buffer from its start.
     */
    final private void flushBuffer() throws IOException {

        if (this.outputStream != null) {
            this.outputStream.write(this.byteBuffer, 0, this.bufferPos);
        } else if (this.writer != null) {
            this.writer.write(this.charBuffer, 0, this.bufferPos);
        }
        this.totalWritten += this.bufferPos;
        this.bufferPos = 0;
    }

    public final void close() throws IOException {
        try {
            flush();
        } finally {
            IoUtils.closeWriter(this.writer);
            IoUtils.closeOutput(this.outputStream);
            this.outputStream = null;
            this.writer = null;
        }
    }

    private OutputStream outputStream;

    private OutputStreamWriter writer;

    private byte[] byteBuffer;

    private char[] charBuffer;

    private final int bufferSize;

    private int bufferPos;

    private int totalWritten;

    /**
     * Held input bytes, each 0..255; pendingCount stays 0..2 between calls.
     */
    private int[] pending;

    private int pendingCount;
}
