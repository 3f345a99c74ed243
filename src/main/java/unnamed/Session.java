/*
 * A HistoryStore whose open and close are guarded by a flag: begin waits for the flag, sets it and
 * opens, while end closes and clears it. A second begin therefore blocks until the matching end.
 */
package unnamed;

import java.io.IOException;

public final class Session extends HistoryStore {
	private boolean locked = false;
	private Object lock = new Object();
	private String thread;

	public Session(String ownJid, String contactJid) {super(ownJid, contactJid);}

	public final void releaseLock() {
		synchronized (this.lock) {
			this.locked = false;
			this.lock.notify();
		}
	}

	/**
	 * The loop rechecks the flag after every wakeup, so only one waiter proceeds per release.
	 */
	public final void acquireLock() {
		synchronized (this.lock) {
			while (this.locked) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {}
			}
			this.locked = true;
		}
	}

	public final void onClosed() {
		try {
			this.close();
		} catch (IOException e) {
		}
		// Runs even when close fails, because its IOException is caught and ignored.
		this.releaseLock();
	}

	public final void onOpened() {
		this.acquireLock();
		try {
			this.open();
		} catch (IOException e) {
			// Clearing the flag before throwing lets a later begin proceed after a failed open.
			this.releaseLock();
			throw new IllegalStateException(e.toString());
		}
	}

	public final String getThread() {return this.thread;}

	public final void setThread(String thread) {this.thread = thread;}

	public final String getName() {return getAccount();}

	public final void begin() {onOpened();}

	public final void end() {onClosed();}
}
