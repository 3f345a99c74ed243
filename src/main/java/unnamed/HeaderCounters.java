package unnamed;

/**
 * Growable list of ints: one column of a PersistentStore's index.
 */
final class HeaderCounters {
   int[] items = new int[0];
   int count = 0;

   final void load(int[] values) {
      // Adopts the given array as it is; because count equals its length, the next add always
      // moves to a new array.
      this.items = values;
      this.count = values.length;
   }

   final void add(int value) {
      if (this.count == this.items.length) {
         // Grows to twice the count plus four, so from empty the capacity runs 0, 4, 12, 28.
         int[] grown = new int[this.count * 2 + 4];
         System.arraycopy(this.items, 0, grown, 0, this.count);
         this.items = grown;
      }
      this.items[this.count++] = value;
   }
}
