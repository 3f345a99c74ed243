/*
 * Collects written bytes in a fixed in-memory array and hands them to the wrapped stream in
 * chunks. Every write overload funnels into the array form of write, which fills the buffer and
 * drains it through flushBuffer each time it becomes full. flush and close also drain pending
 * bytes, and close then closes the wrapped stream through IoUtils even when draining fails.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// A very simple, memory-based buffered output stream.
public final class BufferedOutput extends java.io.OutputStream
{
    public BufferedOutput(java.io.OutputStream out, int bufferSize)
    {
        this.target = out;
        // Capacity is 1024 bytes, and the same value bounds each copy in write.
        this.bufferSize = 1024;
        buffer = new byte[this.bufferSize];
        // A one-element array kept for reuse, so write(int) does not allocate per byte.
        oneByte = new byte[1];
        count = 0;
    }

    public final void close() throws IOException
    {
        try
        {
            // Pending bytes are pushed out before the target is closed; the finally block closes
            // the target even if this write throws.
            this.flushBuffer();
        }
        finally
        {
            IoUtils.closeOutput(target);
        }
    }

    public final void flush() throws IOException
    {
        this.flushBuffer();
        target.flush();
    }

    public final void write(byte[] toWrite, int offset, int length) throws IOException
    {
        while (length > 0)
        {
            // Example: with 1000 bytes already buffered, writing 100 copies 24 bytes, flushes the
            // full 1024, then copies the other 76 on the next pass.
            if (length <= (bufferSize-count))
            {
                System.arraycopy(toWrite, offset, buffer, count, length);
                count += length;
                length = 0;
            }
            else
            {
                int readSize = (bufferSize-count);
                System.arraycopy(toWrite, offset, buffer, count, readSize);
                count += readSize;
                offset += readSize;
                length -= readSize;
            }

            // The buffer is drained only when exactly full, so a partial tail waits for flush or
            // close.
            if (count == bufferSize)
            {
                this.flushBuffer();
            }
        }
    }

    public final void write(byte[] toWrite) throws IOException
    {
        this.write(toWrite, 0, toWrite.length);
    }

    public final void write(int toWrite) throws IOException
    {
        // Only the low 8 bits of the int are kept, as OutputStream.write(int) specifies.
        oneByte[0] = (byte)toWrite;
        this.write(oneByte, 0, 1);
    }

    private final void flushBuffer() throws IOException
    {
        target.write(buffer, 0, count);
        // count is reset only after target.write returns, so if that write throws, the bytes stay
        // buffered.
        count = 0;
    }

    private final OutputStream target;
    private final byte[] buffer;
    private final byte[] oneByte;
    private int count;
    private final int bufferSize;
}
