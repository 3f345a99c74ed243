/*
 * Turns the asynchronous search callback into a blocking call: waitForResults starts a search with
 * itself as the Callback, then waits on its own monitor. onOpen creates the result vector,
 * onPacket appends each non-null Profile, and onClose or onEvent wakes the waiting thread.
 */
package unnamed;

import java.util.Vector;

public final class ResultWaiter implements Callback {
    
    private Vector results;

    public ResultWaiter() {
    }

    public final Profile[] waitForResults(SearchField[] conds, XmppSession conn)
            throws StatusException {
        if (conds == null || conn == null) {
            return null;
        } // else

        Profile[] ret = null;
        results = null;

        // Request the search
        synchronized (this) {
            conn.search(conds, this);

            // Wait for receipt of results
            try {
                // Holding the monitor across search means a callback thread's notifyAll cannot run
                // until wait has released it. If onOpen never ran, results stays null and null is
                // returned.
                wait();
            } catch (InterruptedException e) {
            }
        }

        // Get results
        if (results != null) {
            ret = new Profile[results.size()];
            results.copyInto(ret);
        }

        return ret;
    }

    public final void onClose() {
        synchronized (this) {
            // Notify that we've finished
            notifyAll();
        }
    }

    public final void onPacket(Profile contact) {
        if (contact == null || results == null) {
            return;
        } // else

        results.addElement(contact);
    }

    public final void onOpen() {
        results = new Vector();
    }

    public final void onEvent() {
        onClose();
    }

}
