/*
 * Answers local protocol requests from a client. Each message is read as an event carrying name,
 * client_id and trans_id, then sent by name to account, UI, presence-status or notification
 * handling. Results come from the StorageApi in services and go into a StructWriter that already
 * holds the client headers and transaction id, so each reply echoes them. Per-client notification
 * subscriptions live in a table that is created on the first subscribe and dropped when it empties
 * or on close. An over-long client id or an unknown name gets an error reply, while parse and
 * validation failures leave as throwables.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.util.Hashtable;

final class AccountRequestHandler extends MessageLoop
{
	/**
	 * Maps client id to its notify mode as a Long, and is null whenever no client is subscribed.
	 */
	Hashtable subscriptions;
	StorageApi services;

	/**
	 * Subscriptions start null and the table is created lazily by subscribe.
	 */
	AccountRequestHandler(LocalMessageProtocolConnection connection, MessageSession session, StorageApi storageApi) {
		super(connection, session);
		this.subscriptions = null;
		this.services = storageApi;
	}

	/**
	 * The reader is used strictly in element order, so each branch must read every field the
	 * sender writes, even values it then discards, before it reads the closing elements. Any
	 * Throwable, checked ones included, is rethrown unchanged through sneakyThrow, so a
	 * ValidationException reaches the caller although this method does not declare it.
	 */
	protected final byte[] handleMessage(LocalMessageProtocolMessage message)
	{
		try {
			BinaryReader      br = new BinaryReader(message.getData(), 0,
								message.getLength());
			br.readElementOfType("event", 14);

			String name = br.readElementNamed("name").getUri();
			String clientId = br.readElementNamed("client_id").getString();

			int transactionId = br.readElementNamed("trans_id").getInt();

			//-----------------------------------
			// Check the client-id
			//-----------------------------------
			if (clientId.length() > 128) {
				// For example, a 129-character client id gets this error reply, and no writer is
				// built.
				return ProtocolVersionMessages.buildErrorMessage("MessageDataError");
			}

			StructWriter result = new StructWriter();

			// Headers and trans_id are written before dispatch, so the PasswordChangeThread branch
			// also receives them in the writer it is handed.
			ProtocolVersionMessages.addClientHeaders(result, name, clientId);
			result.writeNamedByte("trans_id", transactionId);

			byte[] resultData = null;

			// Account information operation
			//-----------------------------------
			if ("AccountOperation".equalsIgnoreCase(name)) {
				String userName = "";
				int accountMode = br.readElementNamed("account_mode").getInt();
				br.readElementOfType("account_data", 15);
				String status;

				// In mode 1, uid and user_name are each read only when the next element has that
				// name. With no user_name, the lookup is made with the empty string.
				if (accountMode == 1) {
					if (br.readElementName().equals("uid"))
						br.readElement().getUnsignedInt();

					if (br.readElementName().equals("user_name"))
						userName = br.readElementNamed("user_name").getRawString();
					status = services.findByName(userName);
				} else if (accountMode == 2) {
					long uid = br.readElementNamed("uid").getUnsignedInt();
					br.readElementNamed("user_name").getRawString();
					status = services.getNameById(uid);
				} else if (accountMode == 3) {
					br.readElementNamed("uid").getUnsignedInt();
					userName = br.readElementNamed("user_name").getRawString();
					status = services.encodeValue(userName);
				} else if (accountMode == 10) {
					br.readElementNamed("uid").getUnsignedInt();
					userName = br.readElementNamed("user_name").getRawString();
					status = services.decodeValue(userName);
				} else if (accountMode == 11) {
					br.readElementNamed("uid").getUnsignedInt();
					userName = br.readElementNamed("user_name").getRawString();
					Element element = br.peekElement();
					String passwordCurrent = null;
					String passwordNew = null;
					String passwordNewConfirm = null;

					// The peek leaves the element unread, so password_current and password_new are
					// both optional. Any that are absent reach addRecord as null, but password_new
					// must be followed by password_new_confirm.
					if (element.name.equalsIgnoreCase("password_current")) {
						passwordCurrent = br.readElementNamed("password_current").getRawString();
						element = br.peekElement();
					}

					if (element.name.equalsIgnoreCase("password_new")) {
						passwordNew = br.readElementNamed("password_new").getRawString();
						passwordNewConfirm = br.readElementNamed("password_new_confirm").getRawString();
					}

					boolean passwordSave = br.readElementNamed("password_save").getBoolean();
					status = services.addRecord(userName,
								      passwordCurrent,
								      passwordNew,
								      passwordNewConfirm,
								      passwordSave);
				} else if (accountMode == 12) {
					long uid = br.readElementNamed("uid").getUnsignedInt();
					userName = br.readElementNamed("user_name").getRawString();
					Element element = br.peekElement();
					String passwordCurrent = null;

					if (element.name.equalsIgnoreCase("password_current"))
						passwordCurrent = br.readElementNamed("password_current").getRawString();

					// This is the only branch that returns null, so no reply is built here. The
					// unread closing elements are left, and the writer, already holding the
					// headers and trans_id, goes to the started thread.
					PasswordChangeThread operation =
						new PasswordChangeThread(this, clientId, uid, userName,
									 passwordCurrent,
									 result);
					operation.start();
					return null;
				} else if (accountMode == 13) {
					br.readElementNamed("uid").getUnsignedInt();
					br.readElementNamed("user_name").getRawString();
					status = services.getStoreName();
				} else 
					throw new ValidationException("[IMServerConnection.handleMessage] AccountOperation invalid");

				// These closing reads run only for the modes that fall through, which confirms
				// that the event held nothing more.
				br.readElementOfType("account_data", -2);
				br.readElementOfType("event", -2);

				result.writeString("status", status);
			}

			// UI Operation
			//-----------------------------------
			else if ("UIOperation".equalsIgnoreCase(name)) {
				String localizedText = null;
				byte[] graphics = null;
				UiFunction[] contacts = null;
				int uiMode = br.readElementNamed("ui_mode").getInt();
				br.readElementOfType("ui_req_data", 15);

				if (uiMode == 1) {
					localizedText = services.getLocalJid();

				} else if (uiMode == 2) {
					// The width and height are read only to advance past them, and modes 2 to 4
					// all skip the same image_size block.
					br.readElementOfType("image_size", 14);

					br.readElementNamed("width").getLength();
					br.readElementNamed("height").getLength();

					br.readElementOfType("image_size", -2);
					graphics = services.getPayloadBytes();

				} else if (uiMode == 3) {
					br.readElementOfType("image_size", 14);

					br.readElementNamed("width").getLength();
					br.readElementNamed("height").getLength();

					br.readElementOfType("image_size", -2);
					graphics = services.readAllBytes();

				} else if (uiMode == 4) {
					br.readElementOfType("image_size", 14);

					br.readElementNamed("width").getLength();
					br.readElementNamed("height").getLength();

					br.readElementOfType("image_size", -2);
					long imageId = br.readElementNamed("presence_id").getUnsignedInt();
					graphics = services.getBytesById(imageId);

				} else if (uiMode == 5) {
					long textId = br.readElementNamed("presence_id").getUnsignedInt();
					localizedText = services.getStringById(textId);
					
				} else if (uiMode == 7) {
					contacts = services.listContacts();
				} else if (uiMode == 6){
					br.readElementNamed("uid").getUnsignedInt();
					contacts = services.listGroups();
				} else if (uiMode == 8) {
					br.readElementNamed("uid").getUnsignedInt();
					// Mode 8 answers with one fixed entry of code 1 and a null name, which the
					// list loop below writes as an empty string.
					contacts = new UiFunction[] {
						new UiFunction(1, null)
					};
				} else if (uiMode == 9) {
					br.readElementNamed("uid").getUnsignedInt();
					contacts = services.listPendingContacts();
				} else {
					throw new ValidationException("[IMServerConnection.handleMessage] UIOperation invalid");
				}

				br.readElementOfType("ui_req_data", -2);
				br.readElementOfType("event", -2);

				// Every UI mode that gets this far reports Ok, and ui_resp_data may hold any mix
				// of text, the function list and graphics.
				result.writeString("status", "Ok");
				result.beginNamedStruct("ui_resp_data");

				if (localizedText != null) {
					result.writeUtf16String("localized_text", localizedText);
				}

				if (contacts != null) {
					String listName = "functionality";

					// header of the functionality list
					result.pushType((byte) 16);
					result.writeByte((byte) 16);
					// For "functionality" the length field is 1 + 13 + 1 + 1 = 16.
					result.writeInt(1 + listName.length() + 1 + 1);
					result.writeByte(16);
					result.writeCString(listName);
					result.writeByte(14);

					// Each entry is its own list item with a function_id and a localized_text.
					for (int i=0; i < contacts.length; ++i) {
						result.beginList(listName);
						result.writeUShort("function_id", contacts[i].code);

						String contactName = contacts[i].name;
						if (contactName == null)
							contactName = "";

						result.writeUtf16String("localized_text", contactName);

						result.endList();
					}

					result.popType((byte) 16);
					// The pop and trailing zero int pair with the pushType and header above, and
					// close the list for any entry count, including zero.
					result.writeInt(0);
				}

				if (graphics != null)
					result.writeBytes("graphics", graphics);

				result.endNamedStruct();
			}

			// IMOperation
			//-----------------------------------
			else if ("IMOperation".equalsIgnoreCase(name)) {
				int s40Mode = br.readElementNamed("im_mode").getInt();
				long presenceId = br.readElementNamed("uid").getUnsignedInt();
				br.readElementOfType("event", -2);

				// The im_mode and uid are passed straight to the storage layer, and no result from
				// it is used.
				services.setStatus(s40Mode, presenceId);
				result.writeString("status", "Ok");
			}

			// Subscribe operation
			//-----------------------------------
			else if ("NotifySubscribe".equalsIgnoreCase(name)) {
				long notifyMode = br.readElementNamed("notify_mode").getUnsignedInt();

				// A nonzero notify_mode throws here, so no Ok status is written.
				subscribe(clientId, notifyMode);
				result.writeString("status", "Ok");

			}

			// Unsubscribe operation
			//-----------------------------------
			else if ("NotifyUnsubscribe".equalsIgnoreCase(name)) {
				br.readElementNamed("notify_mode").getUnsignedInt();

				unsubscribe(clientId);
				result.writeString("status", "Ok");

			} else {
				return ProtocolVersionMessages.buildErrorMessage("MethodNotRecognized");
			}

			// This closes the structure opened by addClientHeaders, shared by all branches that
			// reach it.
			result.endList();

			resultData = result.buffer.toByteArray();

			return resultData;

		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	/**
	 * The table is created before the mode check, so a rejected mode can still leave an empty
	 * table behind. A repeat subscribe from the same client replaces its entry.
	 */
	private void subscribe(String clientId, long notifyMode) throws ValidationException
	{
		if (subscriptions == null)
			subscriptions = new Hashtable();

		if (notifyMode != 0)
			throw new ValidationException("[IMServerConnection.subscribe] unsupported notifyMode: " +
						      notifyMode);

		subscriptions.put(clientId, new Long(notifyMode));
	}

	private void unsubscribe(String clientId)
	{
		if (subscriptions != null) {
			subscriptions.remove(clientId);

			// Dropping the empty table restores the null state the constructor starts with.
			if (subscriptions.size() == 0)
				subscriptions = null;
		}
	}

	public final void close() {
		super.close();
		// Cleared after the base close, so any later subscribe starts with a new table.
		subscriptions = null;
	}

	// Rethrows any throwable unchanged, checked ones included
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets callers write throw sneakyThrow(th), so the compiler sees the
		// statement as ending the method; no value is ever returned.
		throw (T) thrown;
	}
	
}
