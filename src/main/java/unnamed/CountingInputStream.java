/*
 * Wraps another stream and forwards single-byte and array reads, adding to a running total only
 * the bytes actually returned, so end of stream (-1) and zero-length reads leave the count
 * unchanged.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public final class CountingInputStream extends InputStream {
    private final InputStream in;
    private int count = 0;

    public CountingInputStream(final InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        final int b = this.in.read();
        if (b >= 0) {
            ++this.count;
        }
        return b;
    }

    public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
        final int n = this.in.read(buffer, offset, length);
        if (n > 0) {
            this.count += n;
        }
        return n;
    }

    /**
     * Total since construction; it is never reset.
     */
    public final int getCount() {
        return this.count;
    }
}
