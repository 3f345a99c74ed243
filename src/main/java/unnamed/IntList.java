package unnamed;

/**
 * Growable list of ints: one column of a PersistentStore's index.
 */
final class IntList {
   int[] indices = new int[0];
   int count = 0;

   final void load(int[] values) {
      this.indices = values;
      this.count = values.length;
   }

   final void add(int value) {
      if (this.count == this.indices.length) {
         int[] grown = new int[this.count * 2 + 4];
         System.arraycopy(this.indices, 0, grown, 0, this.count);
         this.indices = grown;
      }
      this.indices[this.count++] = value;
   }
}
