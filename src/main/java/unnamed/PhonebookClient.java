package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Request/reply client. Every request carries the client headers and a one-byte trans_id. A reply
 * counts as success only when its status is "Ok", compared case-insensitively.
 */
public final class PhonebookClient extends LocalMessageClient {
    private PhonebookListener listener;
    private String clientId;
    private int transactionId;
    private long notifyMode;
    private String vendorId = null;

    /**
     * Create a Phonebook client and connect it.
     * 
     * @param clientId client ID string
     * @return Phonebook client object
     */
    public static PhonebookClient create(final String clientId) {
        PhonebookClient client;

        client = new PhonebookClient(clientId);
        client.connect();
        return client;
    }

    private PhonebookClient(final String clientId) {
        // "Notify" is the only unsolicited message name registered here, and onMessage checks for
        // it.
        super("localmsg://nokia.phonebook", "1.0", new String[] { "Notify" });
        // Identifiers longer than 128 characters are rejected. A null clientId throws
        // NullPointerException here.
        if(clientId.length() > 128) {
            throw new IllegalArgumentException("Client identifier too long");
        }
        this.clientId = clientId;
        listener = null;
        transactionId = 0;
    }

    /**
     * Disconnect the client from the connection.
     */
    public final void disconnect() {
        // With the listener cleared, onMessage ignores any notification that arrives afterwards.
        super.disconnect();
        listener = null;
    }

    /**
     * Subscribe to receive change notifications.
     * 
     * @param notifyMode event mask - will receive notifications matching the
     *            mask
     * @param listener listener - this handler will be notified of message
     *            received
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void subscribe(final long notifyMode, final PhonebookListener listener) throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        int transId;

        if(listener == null) {
            throw new NullPointerException();
        }
        // notifyMode is a 4-bit mask, so only values 0 to 15 are accepted.
        if((notifyMode < 0) || (notifyMode > 0x0F)) {
            throw new IllegalArgumentException("Unsupported notifyMode");
        }
        StructWriter msg = new StructWriter();
        transId = prepareRequest("NotifySubscribe", msg);
        msg.writeULong("notify_mode", notifyMode);
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            if(!"Ok".equalsIgnoreCase(name)) {
                throw new PhonebookException(name);
            }
            // Reads the closing event element, which checks that the reply ends where expected.
            response.readElementOfType("event", -2);
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }

        // On success, remember the subscription
        this.notifyMode = notifyMode;
        this.listener = listener;
    }

    /**
     * Add a contact entry to Phonebook.
     * 
     * @param contact the contact entry
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void add(final ContactEntry contact) throws IOException, PhonebookException {
        // Write mode 1 adds a contact. Mode 2, used by update, replaces one.
        write(1, contact);
    }

    /**
     * Update a contact entry in Phonebook.
     * 
     * @param uid not used
     * @param contact the contact entry
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void update(final int uid, final ContactEntry contact) throws IOException, PhonebookException {
        // uid is not sent; the request carries only the contact data.
        write(2, contact);
    }

    private synchronized void write(final int writeMode, final ContactEntry contact) throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        int transId;

        // Modes 1 to 4 are accepted, but only modes 1 and 2 require a complete contact.
        switch(writeMode) {
            case 1:
            case 2:
            case 3:
            case 4:
                if((writeMode == 1 || writeMode == 2) && !contact.isComplete()) {
                    throw new IllegalArgumentException("Invalid contact data");
                }
            break;
            default:
                throw new IllegalArgumentException("Invalid writeMode: " + writeMode);
        }
        StructWriter msg = new StructWriter();
        transId = prepareRequest("Write", msg);
        msg.writeNamedByte("write_mode", writeMode);
        msg.writeBytes("contact_data", contact.toXmlBytes());
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            if(!"Ok".equalsIgnoreCase(name)) {
                throw new PhonebookException(name);
            }
            response.readElementOfType("event", -2);
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }
    }

    /**
     * Get a contact entry from Phonebook.
     * 
     * @param uid the UID of the entry
     * @return Contact data of the given UID or null if contact not found
     * @throws IllegalArgumentException if uid is negative
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized ContactEntry getContact(final long uid) throws IOException, PhonebookException {
        return readContact(3, 2, uid);
    }

    /**
     * Read contact entries from Phonebook. At most one contact is requested.
     * 
     * @param readMode read mode, 1 to 5
     * @param searchFilter search filter, 1 or 2
     * @param uid the UID to search for
     * @param numOfContacts not used
     * @return Contact entries or null if none were returned
     * @throws IllegalArgumentException if the read mode or the search filter
     *             is invalid
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    private synchronized ContactEntry[] readContacts(final int readMode, final long searchFilter, final long uid, final int numOfContacts) throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        Vector dataList;
        int transId;

        switch(readMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            break;
            default:
                throw new IllegalArgumentException("Invalid readMode");
        }
        if(searchFilter != 1 && searchFilter != 2) {
            throw new IllegalArgumentException("Invalid searchFilter");
        }
        StructWriter msg = new StructWriter();
        transId = prepareRequest("Read", msg);
        msg.writeNamedByte("read_mode", readMode);
        msg.writeNamedByte("search_filter", (int)searchFilter);
        // Always asks for at most one contact, whatever numOfContacts is.
        msg.writeUShort("max_num_contacts_read", 1);
        msg.writeULong("uid", uid);
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            // Reply fields are read in message order, so the contact list is consumed before the
            // status is checked.
            dataList = readContactList(response, "read_resp_data");
            if(!"Ok".equalsIgnoreCase(name)) {
                throw new PhonebookException(name);
            }
            response.readElementOfType("event", -2);
            if(dataList == null) {
                return null;
            }
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }
        // An empty list is returned as null, not as a zero-length array.
        if(dataList == null || dataList.size() == 0) {
            return null;
        }
        ContactEntry[] out;
        out = new ContactEntry[dataList.size()];
        dataList.copyInto(out);
        return out;
    }

    /**
     * Expects an opening list element called name (type 15), then any number of contact_data
     * elements (type 16), then the closing element (-2) with the same name. Any other element
     * raises ValidationException. Returns null when no non-empty contact was found.
     */
    private static Vector readContactList(final BinaryReader reader, final String name) throws IOException, ValidationException {
        Vector dataList;
        Element el;
        el = null;
        InputStream baseStream;

        dataList = null;
        baseStream = null;
        reader.readElementOfType(name, 15);
        el = reader.readElement();
        if(el.type != -2 || !el.name.equals(name)) {
            while(el.type == 16 && el.name.equals("contact_data")) {
                try {
                    // Only array value types -1 and 2 are accepted.
                    if(el.arrayType != -1 && el.arrayType != 2) {
                        throw new ValidationException("[ConvBEBReader.getInputStream] Unexpected array value type: " + (el.arrayType & 0xff));
                    }
                    if(Element.isContainerType(el.arrayType)) {
                        throw new ValidationException("[ConvBEBReader.getInputStream] array value type cannot be a collection");
                    }
                    // Take the raw array value as a stream
                    final BinaryReader valueReader = el.parser;
                    final int offset = valueReader.position;
                    int length = valueReader.elementLength;
                    if(el.type == 16) {
                        length = valueReader.elementLength;
                        // Skips past the raw bytes and pops the group, so the next readElement
                        // continues after this contact.
                        valueReader.position += length;
                        valueReader.popGroup();
                    }
                    // A zero-length payload adds no contact.
                    baseStream = length == 0 ? null : new ByteArrayInputStream(valueReader.data, offset, length);
                    if(baseStream != null) {
                        ContactEntry data;

                        data = new ContactEntry(baseStream);
                        if(dataList == null) {
                            dataList = new Vector();
                        }
                        dataList.addElement(data);
                    }
                } finally {
                    // The stream is closed after each contact, even if parsing it fails.
                    if(baseStream != null) {
                        baseStream.close();
                        baseStream = null;
                    }
                }
                el = reader.readElement();
                if(el.type == -2 && el.name.equals(name)) {
                    return dataList;
                }
            }
            throw new ValidationException("Phonebook: unknown list element");
        }
        return dataList;
    }

    /**
     * Read a contact entry from Phonebook.
     * 
     * @param readMode read mode, 1 to 5
     * @param searchFilter search filter, 1 or 2
     * @param uid the UID to search for
     * @return Contact data of the given UID or null if contact not found
     * @throws IllegalArgumentException if uid is negative or the read mode or
     *             the search filter is invalid
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized ContactEntry readContact(final int readMode, final long searchFilter, final long uid) throws IOException, PhonebookException {
        ContactEntry[] contacts;

        // A negative uid is rejected before any request is sent.
        if(uid < 0) {
            throw new IllegalArgumentException("Negative UID");
        }
        contacts = readContacts(readMode, searchFilter, uid, 1);
        if(contacts == null) {
            return null;
        }
        // Only the first entry is returned, matching the one-contact limit of the request.
        return contacts[0];
    }

    /**
     * Get the status of Phonebook
     * @return First long is the overall capacity, the second is the number of
     *         used records and the third is the number of free records.
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized long[] getMemoryStatus() throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        long freeCount;
        long usedCount;
        int transId;

        StructWriter msg = new StructWriter();
        transId = prepareRequest("MemorySize", msg);
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            freeCount = response.readElementNamed("num_free_contacts").getLength();
            usedCount = response.readElementNamed("currently_saved_contacts").getLength();
            if(!"Ok".equalsIgnoreCase(name)) {
                throw new PhonebookException(name);
            }
            response.readElementOfType("event", -2);
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }
        // Capacity is free plus used. For example, 40 free and 60 used give {100, 60, 40}.
        return new long[] { freeCount + usedCount, usedCount, freeCount };
    }

    /**
     * Delete a contact with a given UID from Phonebook
     * @param uid the UID to delete
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void deleteContact(final long uid) throws IOException, PhonebookException {
        deleteByMode(1, uid);
    }

    /**
     * Delete all contacts from Phonebook. An already empty memory is not an
     * error.
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void deleteAllContacts() throws IOException, PhonebookException {
        // Mode 2 ignores the uid, so 0 is sent.
        deleteByMode(2, 0);
    }

    private void deleteByMode(final long deleteMode, final long uid) throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        int transId;

        if(deleteMode != 1 && deleteMode != 2) {
            throw new IllegalArgumentException("Invalid delete mode");
        }
        StructWriter msg = new StructWriter();
        transId = prepareRequest("Delete", msg);
        msg.writeNamedByte("delete_mode", (int)deleteMode);
        msg.writeULong("uid", uid);
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            if(!"Ok".equalsIgnoreCase(name)) {
                // "CauseMemoryEmpty" is tolerated only for delete-all. For a single delete it
                // still raises PhonebookException.
                if(deleteMode != 2 || !"CauseMemoryEmpty".equalsIgnoreCase(name)) {
                    throw new PhonebookException(name);
                }
            }
            response.readElementOfType("event", -2);
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }
    }

    /**
     * Resets the presence attribute of contact entry stored in Phonebook.
     * @param presence the flag how the presence attribute is reset
     * @throws IOException when I/O errors occur
     * @throws PhonebookException when Phonebook error happens
     */
    public final synchronized void resetPresence(final int presence) throws IOException, PhonebookException {
        byte[] request;
        BinaryReader response;
        String name;
        int transId;

        StructWriter msg = new StructWriter();
        transId = prepareRequest("ResetPresence", msg);
        msg.writeNamedByte("presence", presence);
        msg.endList();
        request = msg.buffer.toByteArray();
        try {
            response = request(request, transId);
            name = readStatus(response);
            if(!"Ok".equalsIgnoreCase(name)) {
                throw new PhonebookException(name);
            }
            response.readElementOfType("event", -2);
        } catch(final ValidationException e) {
            throw new IOException("Message error: " + e);
        }
    }

    /**
     * Process an unsolicited message.
     * 
     * @param msg message to process
     * @throws IOException when I/O errors occur
     * @throws ValidationException when parsing fails
     */
    protected final void onMessage(final byte[] msg) throws IOException, ValidationException {
        BinaryReader msgReader;
        String eventName = "Notify";
        String receivedClientId;
        long notifyOperation;
        Vector data;

        // Without a listener, the message is dropped without parsing.
        if(listener == null) {
            return;
        }
        ContactEntry entry = null;

        msgReader = new BinaryReader(msg, 0, msg.length);
        msgReader.readElementOfType("event", 14);
        // The event name must be "Notify", or parsing fails.
        msgReader.readElementChecked("name", 13, eventName);
        receivedClientId = msgReader.readElementNamed("client_id").getString();
        if(receivedClientId != null) {
            // the result of the comparison is not used
            receivedClientId.equalsIgnoreCase(clientId);
        }
        msgReader.readElementOfType("trans_id", 2).getName();
        notifyOperation = msgReader.readElementNamed("notify_operation").getUnsignedInt();
        data = readContactList(msgReader, "notify_data");
        if(data != null && data.size() > 0) {
            entry = (ContactEntry)data.elementAt(0);
        }
        msgReader.readElementOfType("event", -2);

        // Notify only when notify bit is enabled
        if(notifyMode == 0 || (notifyOperation & notifyMode) == notifyOperation) {
            listener.onResult(notifyOperation, entry);
        }
    }

    private int prepareRequest(final String requestName, final StructWriter msg) {
        // Client headers are written first, then trans_id.
        ProtocolVersionMessages.addClientHeaders(msg, requestName, clientId);
        final int transId = nextByteTransactionId();
        msg.writeNamedByte("trans_id", transId);
        return transId;
    }

    /**
     * A vendor_id element after status is optional, and is consumed only when it is present.
     */
    private String readStatus(final BinaryReader response) throws PhonebookException {
        final String name = response.readElementNamed("status").getString();
        Element vendorIdEl;

        vendorIdEl = response.peekElement();
        if(vendorIdEl.name.equalsIgnoreCase("vendor_id")) {
            final String received = response.readElement().getRawString();
            if(vendorId != null && !vendorId.equalsIgnoreCase(received)) {
                throw new PhonebookException("Wrong vendor id");
            }
        }
        return name;
    }

    /**
     * Ids run 1, 2, ..., 255, 0, 1, and so on, so they always fit in one byte.
     */
    private synchronized int nextByteTransactionId() {
        transactionId++;
        if(transactionId > 255) {
            transactionId = 0;
        }

        return transactionId;
    }
}
