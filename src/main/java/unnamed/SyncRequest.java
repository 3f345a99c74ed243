/*
 * HistoryStore keyed by its account that hands itself to a controller before opening. onOpened
 * submits the store and blocks until notifyChanged wakes it, then opens it. onClosed closes an
 * open store and cancels it with the controller, ignoring stream and I/O failures.
 */
package unnamed;

import java.io.IOException;

public final class SyncRequest extends HistoryStore
{
	private MessengerController dispatcher;

	public SyncRequest(String name, String type, MessengerController controller) {
		super(name, type);
		this.dispatcher = controller;
	}

	public final String getKey() {
		return getAccount();
	}

	public final void onClosed() {
		if (!isOpen()) {
			return;
		}
		try {
			close();
			this.dispatcher.cancel(this);
		} catch (StreamException e) {
		} catch (IOException e) {
		}
	}

	public final void onOpened() {
		try {
			synchronized (this) {
				this.dispatcher.submit(this);
				try {
					wait();
				} catch (InterruptedException ie) {}
			}
			open();
		} catch (StreamException e) {
		} catch (IOException ioe) {
		}
	}

	public final void notifyChanged() {
		synchronized (this) {
			notify();
		}
	}
}
