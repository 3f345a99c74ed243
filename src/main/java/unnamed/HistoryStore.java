package unnamed;

import java.io.IOException;

/**
 * Message history for one jid and account pair, kept in a PersistentStore whose name is built from
 * both.
 */
public abstract class HistoryStore {
	
	public HistoryStore(String s, String s1) {
		store = null;
		if (s == null || s1 == null) {
			throw new IllegalArgumentException();
		} else {
			jid = s;
			account = s1;
			return;
		}
	}
	
	public final void addMessage(short type, String s,
			String s1, BlockedContact contact) {
		// The new entry takes count as its index. count grows only after a successful write, so a
		// failed write leaves the index free for reuse.
		int j = count;
		HistoryEntry message = new HistoryEntry(j, type, s, System
				.currentTimeMillis(), s1);
		if (contact != null)
			message.setContact(contact);
		try {
			// the store may raise an IOException without declaring it
			if (false)
				throw new IOException();
			store.writeRecord((IndexedRecord) (message));
			count++;
		}
		// Silently ignore IOEs here
		catch (IOException ignored) {
		}
	}
	
	public final int getCount() {
		return count;
	}
	
	/**
	 * Returns null when the store is closed, the index is out of range, or the read fails.
	 */
	public final HistoryEntry getMessage(int i) {
		if (count > 0 && store != null
				&& i >= 0 && i < count) {
			HistoryEntry message = new HistoryEntry(i);
			try {
				IndexTable indextable = store.getHeader();
				int k;
				// The index table maps a message number to a record id; a negative id means there
				// is no record.
				if ((k = indextable.values.items[i]) < 0)
					return null;
				store.readRecord(k,
						(IndexedRecord) (message));
				return message;
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public final HistoryEntry getNextMessage(int i) {
		return getMessage(i + 1);
	}
	
	public final HistoryEntry getPreviousMessage(int i) {
		return getMessage(i - 1);
	}
	
	public final HistoryEntry getLastMessage() {
		return getMessage(count - 1);
	}
	
	public abstract void onOpened();
	
	public abstract void onClosed();
	
	public final String getAccount() {
		return account;
	}
	
	public final String getJid() {
		return jid;
	}
	
	public final void open() throws IOException {
		store = new PersistentStore(
				historyRecordName(jid, account));
		// Numbering continues from the stored size.
		count = store.getSize();
	}
	
	public final void close() throws IOException {
		if (store != null) {
			store.close();
			store = null;
		}
	}
	
	public final void delete() {
		if (jid != null && account != null)
			deleteHistory(jid, account);
	}
	
	public final boolean isOpen() {
		return store != null;
	}
	
	public static void deleteHistory(String s, String s1) {
		PersistentStore.deleteStore(
				historyRecordName(s, s1));
	}
	
	private static String historyRecordName(
			String jid, String account) {
		return (new StringBuffer())
		.append(IoUtils.defaultPrefix).append(
		"history-").append(Contact2.escape(jid))
		.append(" ").append(Contact2.escape(account))
		.toString();
	}
	
	/**
	 * Only the account is compared, ignoring case. Stores for different jids on the same account
	 * are therefore equal, and hashCode matches this.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof HistoryStore) {
			return ((HistoryStore) (obj)).getAccount()
			.equalsIgnoreCase(account);
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return account.toLowerCase().hashCode();
	}
	
	private PersistentStore store;
	private int count;
	private final String jid;
	private final String account;
}
