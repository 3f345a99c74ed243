/*
 * Sends itself through a session and blocks until notifyDone, then returns every non-null Contact2
 * added meanwhile.
 */
package unnamed;

import java.util.Vector;

public final class ResultCollector implements Stanza {
   private Vector received;

   public final Vector waitForResult(XmppSession conn) throws StatusException {
      received = new Vector();
      // Sending while holding the lock makes another thread's notifyDone wait until wait releases
      // it, so the wake-up is not lost.
      synchronized(this) {
         conn.sendStanza(this);

         try {
            this.wait();
         } catch (InterruptedException e) {
         }

         return received;
      }
   }

   public final void notifyDone() {
      synchronized(this) {
         this.notifyAll();
      }
   }

   public final void addResult(Contact2 result) {
      if (result != null) {
         received.addElement(result);
      }
   }

   public final void onEvent() {
      this.notifyDone();
   }
}
