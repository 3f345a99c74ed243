package unnamed;

import java.util.Vector;

public final class ResultHolder implements ValueProvider2 {
   public Vector items = null;

   public boolean closed = false;

   public boolean ready = false;

   public final int getValue() {
      return 16;
   }
}
