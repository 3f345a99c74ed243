/*
 * Runs one client connection's receive loop. The first message must be a ProtocolVersion exchange:
 * the reply carries the common version with the server sequence appended, or an error, and the
 * loop ends when no common version exists. After that, each message goes to the shared
 * RequestThread receiver, or to a new RequestThread while the receiver is busy. close and send are
 * synchronized on this handler, and close runs however the loop ends.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

public abstract class ConnectionHandler implements Runnable
{
	private LocalMessageProtocolConnection connection;
	private AsyncLocalMessageServer server;

	/**
	 * Null until negotiation succeeds, and it decides whether a message is a version request or a
	 * normal request.
	 */
	private String protocolVersion;

	private boolean running;
	private RequestThread receiver;

	public ConnectionHandler(LocalMessageProtocolConnection connection,
				 AsyncLocalMessageServer server)
	{
		this.connection = connection;
		this.server = server;
		this.protocolVersion = null;
	}

	protected abstract void processMessage(byte[] data);

	/**
	 * Close is idempotent in effect: receiver and server are nulled after use, so a second call
	 * skips them. The receiver is woken under its own monitor so a waiting thread sees running
	 * false.
	 */
	public synchronized void close()
	{
		running = false;

		XmlEscaper.closeLocalConnection(this.connection);

		if (receiver != null) {
			receiver.running = false;
			receiver.pendingData = null;

			synchronized (receiver) {
				receiver.notifyAll();
			}

			receiver = null;
		}

		if (server != null) {
			server.removeClient(this);
			server = null;
		}
	}

	public final synchronized void send(byte[] data, int offset, int length) {
		try {
			connection.send(data, offset, length);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public void run() {
		running = true;

		byte[] sendData = null;

		// One message object is reused for every receive.
		LocalMessageProtocolMessage message = connection.newMessage(null);

		receiver = new RequestThread(this);

		try {

			while (running) {
				try {
					connection.receive(message);

					// The payload is copied because the message buffer is refilled by the next
					// receive, while the copy may be handed to another thread.
					byte[] data = new byte[message.getLength()];
					System.arraycopy(message.getData(), 0, data, 0, data.length);

					if (protocolVersion == null) {
						String peerVersion = null;

						try {
							// A malformed first message leaves peerVersion null, so the client
							// gets ProtocolVersionNotNegotiated and may retry.
							String[] token = ProtocolVersionMessages.parseCommonMessage(data, 0, data.length);
							if (token[0].equalsIgnoreCase("ProtocolVersion"))
								peerVersion = token[1];
						} catch (IllegalArgumentException iae) {
							// malformed message: treated as no version offered
						}

						if (peerVersion == null)
							sendData = ProtocolVersionMessages.buildErrorMessage("ProtocolVersionNotNegotiated");

						else {
							protocolVersion =
								ProtocolVersionMessages.findCommonVersion(peerVersion, server.version);

							String version = protocolVersion;
							// For example, a common version of 1.2 with server sequence 5 is sent
							// as 1.2.5, while a null or empty version is sent unchanged.
							if ( (version != null)&&(version.length() != 0) )
								version += "." + Long.toString(server.sequence);

							sendData = ProtocolVersionMessages.buildVersionMessage(version,
												     false);

							// The reply is still sent below in this same pass, and then the loop
							// ends.
							if (protocolVersion == null)
								running = false;
						}
					}
					else if (!receiver.isBusy())
						receiver.submit(data);

					else
						new RequestThread(this, data);


					if (sendData != null) {
						send(sendData, 0, sendData.length);
						sendData = null;
					}

				} catch (IOException ioe) {
					// Any receive or send failure ends the loop, and the finally block then closes
					// the handler.
					running = false;
				}
			}

		} catch (RuntimeException re) {
			throw re;

		} finally {
			close();
		}

	}

	// passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
