/*
 * Turns off online alerts and the roster idle flag, waits up to 180000 ms (3 minutes), then turns
 * both back on unless cancelled. It finally clears the owner's keep-alive task.
 */
package unnamed;

final class WaitTask implements Runnable {

    private boolean cancelled;
    private final XmppClient owner;

    public WaitTask(XmppClient owner) {
	this.owner = owner;
	this.cancelled = false;
    }

    /**
     * notifyAll ends the wait early, and the flag skips the restore.
     */
    public synchronized final void cancel() {
	cancelled = true;
	notifyAll();
    }

    public final void run() {
	synchronized (this) {

	    XmppClient.setOnlineAlerts(this.owner, false);

	    if (null != XmppClient.getRosterHandler(owner)) {
	    	XmppClient.getRosterHandler(owner).setIdle(false);
	    }

	    try {
		wait(180000L);
	    } catch (InterruptedException e) {
	    }

	    if (!cancelled) {

	    	XmppClient.setOnlineAlerts(owner, true);

	    	if (null != XmppClient.getRosterHandler(owner)) {
	    		XmppClient.getRosterHandler(owner).setIdle(true);
	    	}
	    }
	}

	XmppClient.setKeepAliveTask(owner, null);
    }
}
