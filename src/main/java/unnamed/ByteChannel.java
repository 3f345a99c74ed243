/*
 * Declares a named byte channel with offset-based buffer writes, reads, and flush.
 */
package unnamed;

public interface ByteChannel {
   String getName();

   void write(byte[] buffer, int offset, int length);

   int read(byte[] buffer, int offset);

   void flush();
}
