/*
 * Client for a discovered image-processing service that asks it to scale a file and waits for the
 * reply. The constructor looks the service up through ServiceRegistry, keeps the first provider
 * name and always stops the registry. scale encodes a request with StructWriter, sends it, then
 * waits on lock until onMessage stores a result, stop closes the client or 30 seconds pass.
 * onMessage parses each reply with BinaryReader and turns its status into a filename or an
 * exception for the waiting caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class ScaleClient extends ServiceConnection {
	
	private ScaleClient() throws IOException {
		super(null, "1.0", new String[] {
				"Scale", "Cancel"
		});
		lock = new Object();
		closed = false;
		ServiceRegistry registry = null;
		try {
			registry = ServiceRegistry.getInstance();
			ServiceDescriptor services[];
			if ((services = registry.discover(
					"ImageProcessing", "1.0",
					null, null, null, 1)) == null) {
				throw new IOException(
						"Image Processing server not found");
			}
			super.serviceName = services[0].provider;
		} finally {
			if (registry != null)
				registry.stop();
		}
	}
	
	public static ScaleClient open()
	throws IOException {
		ScaleClient client;
		(client = new ScaleClient()).start();
		return client;
	}
	
	public final synchronized String scale(String filename,
			int maxHres, int maxVres, int aspect,
			int imageQuality) throws IOException,
			ErrorCodeException {
		if (closed)
			throw new IOException(
					"Connection closed");
		// Both limits must fit the unsigned 16-bit fields written below.
		if (maxHres < 1 || maxVres < 1
				|| maxHres > 65535
				|| maxVres > 65535)
			throw new IllegalArgumentException(
					"Invalid dimensions");
		if (aspect < 0
				|| aspect >= aspectNames.length)
			throw new IllegalArgumentException(
					"Invalid aspect value");
		String aspectName = aspectNames[aspect];
		if (filename == null
				|| filename.trim().length() == 0)
			throw new IllegalArgumentException(
					"Empty file URI");
		String fileUrl;
		try {
			StructWriter writer;
			(writer = new StructWriter())
			.beginList("event");
			writer.writeTypedString("name",
					"Scale");
			transId = nextTransId();
			writer.writeNamedByte("trans_id",
					transId);
			if (!filename
					.startsWith("file:///"))
				throw new IllegalArgumentException(
					"Invalid file URI");
			filename = filename
			.substring("file:///"
					.length());
			writer.writeUtf16String("filename",
					filename);
			writer.beginNamedStruct("limits");
			writer.writeUShort("max_vres",
					maxVres);
			writer.writeUShort("max_hres",
					maxHres);
			writer.endNamedStruct();
			writer
			.writeString("aspect", aspectName);
			writer.writeNamedByte("quality", imageQuality);
			writer.endList();
			byte data[] = writer.buffer.toByteArray();
			synchronized (lock) {
				// Cleared under lock before sending, so a result left from an earlier call cannot
				// be taken as this reply.
				result = null;
				send(data);
				long end = System.currentTimeMillis() + REPLY_TIMEOUT;
				long left;
				try {
					// The loop recomputes the time left after each wakeup and stops once a result
					// arrives or the client closes.
					while (result == null && !closed
							&& (left = end - System.currentTimeMillis()) > 0)
						lock.wait(left);
				} catch (InterruptedException interruptedexception) {
					throw new InterruptedIOException("Interrupted");
				}
				if (result == null)
					throw new IOException(closed ? "Connection closed"
							: "Receive timeout");
			}
			if (result instanceof ErrorCodeException)
				throw (ErrorCodeException) result;
			if (result instanceof IOException)
				throw (IOException) result;
			filename = (String) result;
			fileUrl = "file:///" + filename;
		} finally {
			// Runs on every exit, including timeouts and errors.
			transId = -1;
		}
		return fileUrl;
	}
	
	protected final void onMessage(byte data[]) {
		BinaryReader reader;
		(reader = new BinaryReader(data))
		.readElementOfType("event", 14);
		reader.readElementOfType("name", 13)
		.getUri();
		reader.readElementOfType("trans_id", 2);
		String statusName = reader.readElementNamed("status")
		.getString();
		String filename = reader.readElementNamed("filename")
		.getRawString();
		reader.readElementOfType("event", -2);
		int status = MessageStatus.indexOfStatus(statusName);
		synchronized (lock) {
			switch (status) {
			// These statuses leave result as it is, so a waiting call keeps waiting.
			case 0: // '\0'
			case 4: // '\004'
			case 5: // '\005'
				break;
			
			case 1: // '\001'
				return;
			
			case 2: // '\002'
			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
				// These statuses reach the caller as an ErrorCodeException carrying the status
				// code.
				result = new ErrorCodeException(
						status);
				break;
			
			case 3: // '\003'
				result = filename;
				break;
			
			default:
				result = new IOException(
						"Invalid message status: "
						+ statusName);
				break;
			}
			if (result != null)
				lock.notifyAll();
		}
	}
	
	public final void stop() {
		super.stop();
		synchronized (lock) {
			// Setting closed under lock and notifying wakes any waiting scale call, which then
			// fails with "Connection closed".
			closed = true;
			lock.notifyAll();
		}
	}
	
	private static synchronized int nextTransId() {
		int i = transCounter++;
		// When the counter passes Integer.MAX_VALUE it turns negative and is reset to 0, so ids
		// stay non-negative.
		if (transCounter < 0)
			transCounter = 0;
		return i;
	}
	
	/**
	 * The aspect argument of scale indexes this array, so only values 0 through 4 are valid.
	 */
	private static final String aspectNames[] = {
		"Unlocked", "LockToX", "LockToY",
		"FullImage", "LockToPartialView"
	};
	private static final long REPLY_TIMEOUT = 30000;
	private Object lock;
	private boolean closed;
	private Object result;
	private static int transCounter = 0;
	private int transId = -1;
	
}
