/*
 * Reads an XMPP stream on a thread started by the constructor. Each run pass creates a new
 * dispatcher and StreamLoader, and visit hands each parsed element to that dispatcher. An
 * IOException reports through fireConnectionState(true) and ends the loop. Any other Throwable
 * also ends it, since ex is then non-null. stop only sets a flag, which is checked once load
 * returns.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamReader implements
Visitor, Runnable {
	
	public StreamReader(
			InputStream instream,
			XmppConnection connection) {
		stopped = false;
		in = null;
		dispatcher = null;
		t = null;
		this.connection = null;
		loader = null;
		this.connection = connection;
		in = instream;
		t = new Thread(this);
		t.start();
	}
	
	public final void stop() {
		stopped = true;
		synchronized (t) {
			try {
				t.notifyAll();
			} catch (Exception e) {
			}
		}
	}
	
	public final void run() {
		Throwable ex = null;
		do {
			// Loading restarts only after load returns normally while the reader is not stopped.
			if (stopped || ex != null)
				break;
			try {
				// the loader may raise an IOException without declaring it
				if (false)
					throw new IOException();
				dispatcher = new ProtocolDispatcher();
				loader = new StreamLoader(
						connection);
				loader.load(in, this);
				ex = null;
			} catch (IOException e) {
				ex = e;
				connection
				.fireConnectionState(true);
				stopped = true;
			} catch (Throwable e) {
				ex = e;
			}
		} while (true);
	}
	
	public final void visit(XmlElement element) {
		dispatcher.dispatch(element);
	}
	
	public final void abort() {
		// loader is null until run has created it, so this needs run to have started a load first.
		loader.finish();
	}
	private boolean stopped;
	private InputStream in;
	private ProtocolDispatcher dispatcher;
	private Thread t;
	private XmppConnection connection;
	private StreamLoader loader;
}
