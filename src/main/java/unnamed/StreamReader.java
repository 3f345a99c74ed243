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
		out = null;
		t = null;
		listener = null;
		parser = null;
		listener = connection;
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
			if (stopped || ex != null)
				break;
			try {
				// the loader may raise an IOException without declaring it
				if (false)
					throw new IOException();
				out = new ProtocolDispatcher();
				parser = new StreamLoader(
						listener);
				parser.load(in, this);
				ex = null;
			} catch (IOException e) {
				ex = e;
				listener
				.fireConnectionState(true);
				stopped = true;
			} catch (Throwable e) {
				ex = e;
			}
		} while (true);
	}
	
	public final void visit(XmlElement element) {
		out.dispatch(element);
	}
	
	public final void abort() {
		parser.finish();
	}
	private boolean stopped;
	private InputStream in;
	private ProtocolDispatcher out;
	private Thread t;
	private XmppConnection listener;
	private StreamLoader parser;
}
