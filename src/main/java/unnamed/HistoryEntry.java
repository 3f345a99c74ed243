/*
 * One history record: its type, text, time, sender and an optional attached BlockedContact. The
 * index given at construction is returned by both getId and getIndex and is not part of the stored
 * form. writeState and readState fix the layout, with a flag that tells whether a contact follows.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of a chat history: a message (type 0), a presence change (1) or a location (2).
 */
public final class HistoryEntry implements IndexedRecord {
	/**
	 * Not written by writeState; each holder supplies it when constructing the entry.
	 */
	private final int index;
	private short type;
	private String text;
	private long time;
	private String sender;
	private BlockedContact contact;

	public HistoryEntry(int index) {
		this.index = index;
	}

	public HistoryEntry(int index, short type, String text, long time, String sender) {
		this.index = index;
		this.type = type;
		this.text = text;
		this.time = time;
		this.sender = sender;
	}

	public final void setContact(BlockedContact contact) {
		this.contact = contact;
	}

	public final int getId() {
		return this.index;
	}

	public final int getIndex() {
		return this.index;
	}

	public final String getText() {
		return this.text;
	}

	public final short getType() {
		return this.type;
	}

	public final long getTime() {
		return this.time;
	}

	public final String getSender() {
		return this.sender;
	}

	public final BlockedContact getContact() {
		return this.contact;
	}

	public final void writeState(DataOutputStream out) throws IOException {
		out.writeShort(this.type);
		IoUtils.writeNullableString(this.text, out);
		out.writeLong(this.time);
		IoUtils.writeNullableString(this.sender, out);
		// The flag comes first so readState knows whether a BlockedContact record follows.
		out.writeBoolean(this.contact != null);
		if (this.contact != null) {
			this.contact.writeState(out);
		}
	}

	public final void readState(DataInputStream in) throws IOException {
		this.type = in.readShort();
		this.text = IoUtils.readNullableString(in);
		this.time = in.readLong();
		this.sender = IoUtils.readNullableString(in);
		if (in.readBoolean()) {
			this.contact = new BlockedContact();
			this.contact.readState(in);
		} else {
			this.contact = null;
		}
	}
}
