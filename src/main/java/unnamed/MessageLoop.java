/*
 * Serves one client over a local message connection. run receives messages in a loop, answers the
 * first with protocol version negotiation and passes later ones to the subclass's handleMessage,
 * sending any reply back. A handling error produces an error reply and ends the loop; a receive or
 * send failure ends it without a reply. On exit, close releases the connection, removes this loop
 * from the server's client list and wakes threads waiting on the server lock.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

public abstract class MessageLoop implements Runnable {

	// クライアントとの接続
	public LocalMessageProtocolConnection connection;

	/**
	 * Supplies versions, the version number, the client list and the lock; null after close.
	 */
	private LocalMessageServer server;
	/**
	 * Stays null until negotiation finds a common version; while null, every message is treated as
	 * a version request.
	 */
	private String protocolVersion;

	private boolean started;

	public MessageLoop(LocalMessageProtocolConnection connection, LocalMessageServer server) {
		this.connection = connection;
		this.server = server;
		this.protocolVersion = null;
		this.started = false;
	}

	/**
	 * Returns the reply bytes, or null to send nothing.
	 */
	protected abstract byte[] handleMessage(LocalMessageProtocolMessage requestMsg) throws CancelledException, IOException, ValidationException;

	public void close() {

		// Each field is nulled after release, so a second close does nothing more.
		if (this.connection != null) {
			XmlEscaper.closeLocalConnection(this.connection);
			this.connection = null;
		}

		if (this.server != null) {
			LocalMessageServer server = this.server;
			this.server.clients.removeElement(this);

			synchronized (server.lock) {
				// Waiters on the lock are woken after the removal, so they see the shorter client
				// list.
				server.lock.notifyAll();
			}
			this.server = null;
		}
	}

	// off は使用せず、常に先頭から送信する
	public final synchronized void send(byte[] buf, int off, int len) {
		try {
			connection.send(buf, 0, len);
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	// passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public void run() {

		boolean done = false;
		boolean croak = false;

		byte[] response = null;

		// One message object is reused for every receive.
		LocalMessageProtocolMessage requestMsg = this.connection.newMessage(null);

		try {
			while (!done) {
				try {
					this.connection.receive(requestMsg);
					if (protocolVersion == null) {
						String peerVersion = null;

						try {
							String[] token = ProtocolVersionMessages.parseCommonMessage(requestMsg.getData(), 0, requestMsg.getLength());
							if (token[0].equalsIgnoreCase("ProtocolVersion"))
								peerVersion = token[1];
						} catch(IllegalArgumentException ex) {
							// ProtocolVersion メッセージの解析に失敗
							// peerVersion が null なので、後の処理で応答メッセージ "ProtocolVersionNotNegotiated" が返される
						}

						if (peerVersion == null) {
							response = ProtocolVersionMessages.buildErrorMessage("ProtocolVersionNotNegotiated");
						} else {
							this.protocolVersion = ProtocolVersionMessages.findCommonVersion(peerVersion, this.server.versions);
							// The reply carries the common version with the server's numeric
							// version appended, e.g. "1.2" and 5 give "1.2.5"; a null or empty
							// result is sent unchanged.
							response = ProtocolVersionMessages.buildVersionMessage(protocolVersion == null || protocolVersion.length() == 0 ? protocolVersion : (protocolVersion + '.' + Long.toString(this.server.version)), false);
							if (protocolVersion == null) {
								// 共通バージョンが無いので切断
								croak = true;
							}
						}
					} else {
						boolean err = false;
						try {
							response = handleMessage(requestMsg);
						} catch (CancelledException e) {
							// MethodNotRecognized とみなして応答
							response = ProtocolVersionMessages.buildErrorMessage("MethodNotRecognized");
							croak = true;
						} catch( IOException io){
							err = true;
						} catch (ValidationException ve){
							err = true;
						}
						if(err){
							response = ProtocolVersionMessages.buildErrorMessage("MessageDataError");
							croak = true;
						}
					}
					if (response != null) {
						this.send(response, 0, response.length);
						response = null;
					}
					if (croak) {
						// Nulling the connection here makes the final close skip releasing it
						// again while still leaving the server.
						this.connection.close();
						this.connection = null;
						done = true;
					}
				} catch (IOException ex) {
					done = true;
				}
			}
		} catch (RuntimeException re) {
			// Runtime exceptions propagate, but the finally block still closes first.
			throw re;
		} finally {
			this.close();
		}
	}

}
