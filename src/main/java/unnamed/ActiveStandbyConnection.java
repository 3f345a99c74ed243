package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Client for the active-standby service. Events arriving before a successful register are dropped,
 * because onMessage returns while no listener is set.
 */
public final class ActiveStandbyConnection extends ServiceConnection {
	private final String clientId;

	private StatusListener listener = null;

	private static final String[] SUPPORTED_EVENTS = new String[] { "Activated", "Deactivated",
	    "KeySelected" };

	/**
	 * Creates new connection object and starts it.
	 * 
	 * @param clientId
	 *          Client identifier.
	 * @throws IllegalArgumentException
	 *          Thrown if client id is longer than 128 characters.
	 */
	public static ActiveStandbyConnection create(String clientId) {
		// The instance is started before it is returned, so callers never get a connection that
		// was not started.
		ActiveStandbyConnection retVal = new ActiveStandbyConnection(clientId);
		retVal.start();
		return retVal;
	}

	private ActiveStandbyConnection(String clientId) {
		super("localmsg://nokia.active-standby", "1.0", SUPPORTED_EVENTS);
		// Ids of exactly 128 characters are accepted. A null clientId throws NullPointerException
		// here.
		if (clientId.length() > 128) {
			throw new IllegalArgumentException("Client identifier too long");
		}
		this.clientId = clientId;
	}

	/**
	 * Initiates connection, called after creation of class instance.
	 */
	protected final void start() {
		super.start();
	}

	/**
	 * Null and empty labels fail with different exception types: NullPointerException for null,
	 * ServiceException for an empty string.
	 */
	private static final void validateViewText(String label) throws ServiceException {
		if (label == null) {
			throw new NullPointerException("AS personalizeViewText cannot be null");
		}
		if (label.length() == 0) {
			throw new ServiceException("AS personalizeViewText cannot be empty string");
		}
	}

	/**
	 * Registers client.
	 * 
	 * @param viewText
	 *          Label which tells the user for what application we need his
	 *          scrolling keys.
	 * @param scrollAvailable
	 *          Not used; scroll events are not activated.
	 * @param listener
	 *          Receiver of the service events.
	 */
	public final synchronized void register(String viewText, boolean scrollAvailable,
	    StatusListener listener) throws IOException, ServiceException {
		// Arguments are checked before checkConnected, so bad input fails without touching the
		// connection.
		validateViewText(viewText);
		if (listener == null) {
			throw new NullPointerException("AS listener cannot be null");
		}
		checkConnected();
		byte[] bytes;
		try {
			// Creating a byte array binary message
			StructWriter sw = new StructWriter();
			ProtocolVersionMessages.addClientHeaders(sw, "Register", this.clientId);
			sw.writeUtf16String("personalise_view_text", viewText);
			// Scroll events are always requested off, whatever scrollAvailable says.
			sw.writeBool("activate_scroll_events", false);
			sw.endList();

			// Turning the byte[] into bytes for the request
			bytes = sw.buffer.toByteArray();
		} catch (RuntimeException e) {
			throw e;
		}

		// Waiting request,response
		synchronized (this.responseLock) {
			try {
				BinaryReader br = request("Register", bytes);
				br.readElementChecked("client_id", 10, this.clientId);
				String status = br.readElementNamed("status").getString();
				br.readElementOfType("event", -2);
				// Status is checked only after the whole reply is read. Anything but OK, ignoring
				// case, becomes a ServiceException carrying the status.
				checkResponse(status);
			} catch (ValidationException e) {
				throw new IOException("ActiveStandbyConnection: Register failed, " + e);
			} finally {
				releaseWait();
			}
		}
		// The listener is stored only after a successful reply, so a failed register keeps any
		// earlier listener.
		this.listener = listener;
	}

	/**
	 * Updates or creates a card at HS.
	 * 
	 * @param viewText
	 *          Label telling user for what application we need his A/S
	 *          keys.
	 * @param scrollAvailable
	 *          Not used; scroll events are not activated.
	 * @param iconData
	 *          An icon shown at HS near to the card.
	 * @param iconMIME
	 *          MIME-Type of the icon.
	 * @param displayName
	 *          Text shown on the card.
	 */
	public final synchronized void update(String viewText, boolean scrollAvailable, byte[] iconData, String iconMIME,
	    String displayName) throws IOException, ServiceException {
		validateViewText(viewText);
		checkConnected();
		byte[] bytes;
		try {
			// Creating a byte array binary message
			StructWriter sw = new StructWriter();
			ProtocolVersionMessages.addClientHeaders(sw, "Update", this.clientId);
			sw.writeUtf16String("personalise_view_text", viewText);
			sw.writeBool("activate_scroll_events", false);
			sw.writeBytes("content_icon", iconData);
			// A null MIME type is sent as an empty string. iconData and displayName are passed
			// through as given.
			sw.writeString("mime_type", (iconMIME == null) ? "" : iconMIME);
			sw.writeUtf16String("content_text", displayName);
			sw.endList();

			// Turning the byte[] into bytes for the request
			bytes = sw.buffer.toByteArray();
		} catch (RuntimeException e) {
			throw e;
		}

		// Waiting request,response
		synchronized (this.responseLock) {
			try {
				BinaryReader br = request("Update", bytes);
				br.readElementChecked("client_id", 10, this.clientId);
				String status = br.readElementNamed("status").getString();
				br.readElementOfType("event", -2);
				checkResponse(status);
			} catch (ValidationException e) {
				throw new IOException("ActiveStandbyConnection: Update failed, " + e);
			} finally {
				releaseWait();
			}
		}
	}

	/**
	 * Stops this connection.
	 */
	public final void stop() {
		super.stop();
	}

	/**
	 * Handles events pushed by the service; every failure is swallowed. A bad header leaves type
	 * null or partly read, which falls to the unknown-event branch, and its ServiceException is
	 * caught as well.
	 */
	protected final void onMessage(byte[] data) {
		if (this.listener == null) {
			return;
		}
		BinaryReader br = new BinaryReader(data);
		String type = null;
		try {
			// Header order is event start, name, then client_id.
			br.readElementOfType("event", 14);
			type = br.readElementOfType("name", 13).getUri();
			br.readElementChecked("client_id", 10, this.clientId);
		} catch (RuntimeException e) {
			// header errors are ignored here
		} catch (ValidationException e) {
			// header errors are ignored here
		}
		try {
			if ("Activated".equalsIgnoreCase(type)) {
				Vector tempMimeTypes = new Vector();
				br.readElementOfType("mime_types", 15);
				Element el = br.readElement();
				// Collects supported_mime_type strings until the end marker of mime_types. Any
				// other element rejects the whole event.
				while (!(el.type == -2 && el.name.equals("mime_types"))) {
					if (el.type == 10 && el.name.equals("supported_mime_type")) {
						tempMimeTypes.addElement(el.getString());
						el = br.readElement();
					} else {
						throw new ValidationException("Invalid Activated event");
					}
				}
				tempMimeTypes.copyInto(new String[tempMimeTypes.size()]);
				// row_count and resolution_height are read only to advance the reader. Only the
				// width reaches the listener.
				br.readElementNamed("row_count").getInt();
				int resWidth = br.readElementNamed("resolution_width").getLength();
				br.readElementNamed("resolution_height").getLength();
				br.readElementOfType("event", -2);
				this.listener.onActivated(resWidth);
			} else if ("KeySelected".equalsIgnoreCase(type)) {
				String keyString = br.readElementNamed("key").getString();
				int key;
				// Key codes passed to the listener, ignoring case: MSK 1, LeftScrollKey 2,
				// RightScrollKey 3.
				if ("MSK".equalsIgnoreCase(keyString)) {
					key = 1;
				} else if ("LeftScrollKey".equalsIgnoreCase(keyString)) {
					key = 2;
				} else if ("RightScrollKey".equalsIgnoreCase(keyString)) {
					key = 3;
				} else {
					throw new ValidationException(
					    "[ActiveStandbyConnection.parseKeySelectedMessage] Invalid key: " + keyString);
				}
				br.readElementOfType("event", -2);
				this.listener.onKeySelected(key);
			} else if ("Deactivated".equalsIgnoreCase(type)) {
				br.readElementOfType("event", -2);
				this.listener.onDeactivated();
			} else {
				throw new ServiceException("ActiveStandby server sent an unknown method '" + type + "'");
			}
		} catch (RuntimeException e) {
			return;
		} catch (ValidationException e) {
			return;
		} catch (ServiceException e) {
		}
	}

	/**
	 * OK in any letter case passes. Any other status, including null, throws.
	 */
	private static void checkResponse(String status) throws ServiceException {
		if (!("OK".equalsIgnoreCase(status))) {
			throw new ServiceException(status, null);
		}
	}
}
