/*
 * Reads size pairs of ints from the stream, key first and then value, and loads the keys and the
 * values into two separate HeaderCounters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class IndexTable {
   final HeaderCounters keys = new HeaderCounters();
   final HeaderCounters values = new HeaderCounters();

   /**
    * @param size size
    * @param stream stream
    */
   final void readFrom(int size, DataInputStream stream) throws IOException {
      int[] keyValues = new int[size];
      int[] valueValues = new int[size];

      for(int i = 0; i < size; ++i) {
         keyValues[i] = stream.readInt();
         valueValues[i] = stream.readInt();
      }

      this.keys.load(keyValues);
      this.values.load(valueValues);
   }
}
