package unnamed;

import java.io.IOException;

public final class SyncRequest extends HistoryStore
{
	private MessengerController dispatcher;

	public SyncRequest(String name, String type, MessengerController controller) {
		super(name, type);
		this.dispatcher = controller;
	}

	public final void onClosed() {
		if (!isOpen()) {
			return;
		}
		try {
			close();
			this.dispatcher.removeRequest(this);
		} catch (StatusException e) {
		}
	}

	public final void onOpened() {
		try {
			synchronized (this) {
				this.dispatcher.addRequest(this);
				try {
					wait();
				} catch (InterruptedException ie) {}
			}
			open();
		} catch (StatusException e) {
		} catch (IOException ioe) {
		}
	}

	public final void wakeWaiter() {
		synchronized (this) {
			notify();
		}
	}
}
