/*
 * Pairs a length value with a byte array and opens a fresh ByteArrayInputStream over the whole
 * array on each openStream call.
 */
package unnamed;

import java.io.ByteArrayInputStream;

final class ByteBlob {

    public final int length;
    private byte[] data;

    ByteBlob(int length, byte[] data) {
        this.length = length;
        this.data = data;
    }

    public final ByteArrayInputStream openStream() {
        return new ByteArrayInputStream(this.data);
    }
}
