package unnamed;

/**
 * Runs a ConnectionHandler's requests off its receiving thread: one request at a time,
 * or a single one when made with its data.
 */
final class RequestThread implements Runnable
{
	private final ConnectionHandler handler;
	boolean running;
	byte[] pendingData;
	private boolean busy;

	RequestThread(ConnectionHandler handler)
	{
		this(handler, null, true);
	}

	RequestThread(ConnectionHandler handler, byte[] data)
	{
		this(handler, data, false);
	}

	private RequestThread(ConnectionHandler handler, byte[] data, boolean running)
	{
		this.handler = handler;
		this.pendingData = data;
		this.busy = data != null;
		this.running = running;
		new Thread(this).start();
	}

	synchronized boolean isBusy()
	{
		return busy;
	}

	synchronized void submit(byte[] data)
	{
		pendingData = data;
		busy = true;
		notifyAll();
	}

	public void run()
	{
		do {
			byte[] data;
			synchronized (this) {
				while (running && pendingData == null) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				data = pendingData;
				pendingData = null;
			}
			if (data != null) {
				try {
					handler.processMessage(data);
				} catch (RuntimeException e) {
					// a bad request must not stop the handler
				} finally {
					synchronized (this) {
						busy = false;
					}
				}
			}
		} while (running);
	}
}
