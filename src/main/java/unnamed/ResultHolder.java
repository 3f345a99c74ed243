/*
 * Holds a mechanism list and bind and session flags; getValue always returns 16.
 */
package unnamed;

import java.util.Vector;

public final class ResultHolder implements ValueProvider2 {
   public Vector mechanisms = null;

   public boolean bind = false;

   public boolean session = false;

   public final int getValue() {
      return 16;
   }
}
