/*
 * Converts contacts between the app's Contact2 form and phonebook ContactEntry records, stores
 * them through a PhonebookClient, keeps a global-id-to-uid index beside it, and counts online
 * buddies. If the constructor fails to create the connection, it stays null and every method that
 * checks it does nothing. Each change is reported to the listener with a kind code: 1 for store, 2
 * for update, 4 for hide or show, 8 for reset. Phonebook callbacks arriving through onResult pass
 * their own code on. findContact looks up the uid in the index first and then fetches the record
 * by uid.
 */
package unnamed;

import java.io.IOException;

public final class ChatManager implements PhonebookListener {
	private final Listener listener;

	private final ContactIndex contactIndex;

	private int onlineBuddies;

	private PhonebookClient connection;

	public ChatManager(final Listener listener) {
		contactIndex = ContactIndex.open();
		connection = null;
		onlineBuddies = 0;
		try {
			// Any failure here is swallowed, which leaves connection null.
			connection = PhonebookClient.create("nokia.im");
			if (listener != null) {
				// Registers this object for phonebook callbacks only when there is a listener,
				// because onResult has nothing to forward to otherwise.
				connection.subscribe(2L, this);
			}
		} catch (Exception ex) {
		}
		this.listener = listener;
	}

	public final void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Any exception yields null, the same as a missing record. This includes the null connection
	 * after disconnect.
	 */
	public final Contact2 getContact(final long uid) {
		try {
			ContactEntry record;
			if ((record = connection.getContact(uid)) == null) {
				return null;
			}
			return ChatManager.toContact(record);
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Every contact type other than "User" is flagged as a contact, and a null type counts too.
	 */
	public static Contact2 toContact(final ContactEntry msg) {
		if (msg != null) {
			return new Contact2(msg.getUid(), msg.getUsername(), msg.getNickname(), msg.getRealName(),
					(int) msg.getPresence(), msg.getPresenceText(), msg.getHomeNumber(), msg.getMobileNumber(),
					!"User".equals(msg.getContactType()));
		}
		return null;
	}

	/**
	 * Builds the record in the reverse direction: a contact becomes "Buddy" and anything else
	 * "User". Status type 3 marks the record hidden. Optional text fields are set only when they
	 * are not blank after trimming, but the stored text is untrimmed and cut to 50 characters.
	 * Numbers go through sanitizeNumber, so an invalid number is left unset instead of failing the
	 * save.
	 */
	private static ContactEntry toRecord(final Contact2 contact) {
		final String contactType = contact.isContact() ? "Buddy" : "User";
		final ContactEntry value = new ContactEntry(contact.getUid(),
				ChatManager.truncate(contact.getGlobalId(), 126), contact.getStatus(), "show", contactType, true);
		if (contact.getStatusType() == 3) {
			value.setVisibility("hide");
		}
		final String nick;
		if ((nick = contact.getNick()) != null && nick.trim().length() > 0) {
			value.setNickname(ChatManager.truncate(nick, 50));
		}
		final String realName;
		if ((realName = contact.getRealName()) != null && realName.trim().length() > 0) {
			value.setRealName(ChatManager.truncate(realName, 50));
		}
		final String presenceText;
		if ((presenceText = contact.getPresenceText()) != null && presenceText.trim().length() > 0) {
			value.setPresenceText(ChatManager.truncate(presenceText, 50));
		}
		final String homeNumber;
		if ((homeNumber = ChatManager.sanitizeNumber(contact.getPhone())) != null && homeNumber.length() > 0) {
			value.setHomeNumber(ChatManager.truncate(homeNumber, 50));
		}
		final String mobileNumber;
		if ((mobileNumber = ChatManager.sanitizeNumber(contact.getMobile())) != null && mobileNumber.length() > 0) {
			value.setMobileNumber(ChatManager.truncate(mobileNumber, 50));
		}
		return value;
	}

	/**
	 * Null passes through unchanged. A 60-character nick with n = 50 keeps its first 50
	 * characters.
	 */
	private static String truncate(final String s, final int n) {
		String substring = s;
		if (s != null && substring.length() > n) {
			substring = substring.substring(0, n);
		}
		return substring;
	}

	/**
	 * Trims the input and drops every '-'. One leading '+' is allowed, and everything else must be
	 * a digit or the result is null. For example, " +1-800-555 " gives "+1800555", "12 34" gives
	 * null, and "" stays "", which callers then skip.
	 */
	private static String sanitizeNumber(final String s) {
		if (s == null) {
			return null;
		}
		final StringBuffer sb;
		final int length;
		// Walks backwards so that deleting a character never shifts an index that has not been
		// visited yet.
		for (int i = (length = (sb = new StringBuffer(s.trim())).length()) - 1; i >= 0; --i) {
			if (sb.charAt(i) == '-') {
				sb.deleteCharAt(i);
			}
		}
		int n = 0;
		final int length2;
		if ((length2 = sb.length()) > 0 && sb.charAt(0) == '+') {
			n = 1;
		}
		for (int j = n; j < length2; ++j) {
			if (!Character.isDigit(sb.charAt(j))) {
				return null;
			}
		}
		return sb.toString();
	}

	public final synchronized void saveContact(final Contact2 contact) throws IOException, PhonebookException {
		this.storeContact(contact, true);
	}

	/**
	 * The phonebook add comes first. If it throws, the index is not updated and no notification is
	 * sent. Kind 1 is reported only when b is true.
	 */
	public final synchronized void storeContact(final Contact2 contact, final boolean b)
			throws IOException, PhonebookException {
		if (connection != null) {
			final ContactEntry phonebookPayload = ChatManager.toRecord(contact);
			connection.add(phonebookPayload);
			contactIndex.put(contact.getGlobalId(), contact.getUid());
			if (b && listener != null) {
				listener.onContactsModified(1L, contact.getUid());
			}
		}
	}

	/**
	 * Notifies the listener with kind 2 and uses the contact's own stored profile.
	 */
	public final synchronized void updateContact(final Contact2 contact) throws IOException {
		this.applyUpdate(contact, null, true);
	}

	public final synchronized void modifyContact(final Contact2 contact, final Profile profile, final boolean b)
			throws IOException {
		this.applyUpdate(contact, profile, b);
	}

	/**
	 * Runs the same update as updateContact, including the notification, but without taking this
	 * object's lock.
	 */
	public final void updateContactQuietly(final Contact2 contact) throws IOException {
		this.applyUpdate(contact, null, true);
	}

	/**
	 * Uses the given profile or the contact's own. Email and URL are set in separate try blocks so
	 * a failure on one still keeps the other.
	 */
	private void applyUpdate(final Contact2 contact, Profile loadProfile, final boolean b) throws IOException {
		if (connection != null) {
			final ContactEntry phonebookPayload = ChatManager.toRecord(contact);
			if (loadProfile == null) {
				loadProfile = contact.loadProfile();
			}
			if (loadProfile != null) {
				try {
					phonebookPayload.setEmail(loadProfile.email);
				} catch (Exception ex) {
				}
				try {
					phonebookPayload.setUrl(loadProfile.webPage);
				} catch (Exception ex2) {
				}
			}
			final Contact2 stored;
			// The stored copy must be read before the update below, so the old and new status
			// types can be compared. Types 1 and 3 are not counted as online. A change from
			// another type into 1 or 3 decrements the count, never below 0, and a change out of 1
			// or 3 increments it. For example, a stored type 2 changing to 3 with a count of 4
			// gives 3.
			if (b && contact.isContact() && (stored = this.getContact(contact.getUid())) != null) {
				final int status = stored.getStatusType();
				final int statusType = contact.getStatusType();
				if (status != 3 && status != 1 && (statusType == 3 || statusType == 1) && onlineBuddies > 0) {
					--onlineBuddies;
				} else if ((status == 3 || status == 1) && statusType != 3 && statusType != 1) {
					++onlineBuddies;
				}
			}
			try {
				connection.update(2, phonebookPayload);
			} catch (PhonebookException ex3) {
				// Only the PhonebookException text survives the wrap into an IOException.
				throw new IOException(ex3.toString());
			}
			if (b && listener != null) {
				listener.onContactsModified(2L, contact.getUid());
			}
		}
	}

	public final synchronized void hideContact(final Contact2 contact) throws IOException, PhonebookException {
		this.applyVisibility(contact, false);
	}

	public final synchronized void showContact(final Contact2 contact) {
		this.applyVisibility(contact, true);
	}

	/**
	 * Removes the contact from the current account first, if there is an account. The phonebook
	 * deletion happens only for a positive uid, and both hiding and showing delete the entry.
	 * Hiding a counted buddy decrements the count, and hiding also drops its global id from the
	 * index, while showing keeps the index entry.
	 */
	private void applyVisibility(final Contact2 contact, final boolean visibility) {
		final AccountSettings account;
		if ((account = AccountStore.getInstance().getAccount()) != null) {
			contact.delete(account);
		}
		if (connection != null && contact != null && contact.getUid() > 0L) {
			final int statusType = contact.getStatusType();
			if (!visibility && statusType != 3 && statusType != 1 && onlineBuddies > 0) {
				--onlineBuddies;
			}
			try {
				connection.deleteContact(contact.getUid());
			} catch (Exception ex) {
			}
			final String globalId = contact.getGlobalId();
			if (!visibility && globalId != null) {
				contactIndex.remove(globalId);
			}
			if (listener != null) {
				listener.onContactsModified(4L, contact.getUid());
			}
		}
	}

	/**
	 * The count is zeroed even when there is no connection. Kind 8 is reported with uid 0 because
	 * every contact is affected.
	 */
	public final synchronized void reset() throws IOException, PhonebookException {
		onlineBuddies = 0;
		if (connection != null) {
			connection.deleteAllContacts();
			contactIndex.clear();
			MemoryManager.config.reserve(1073741824L);
			if (listener != null) {
				listener.onContactsModified(8L, 0L);
			}
		}
	}

	public final synchronized void setStatus(final int n) throws IOException, PhonebookException {
		if (connection != null) {
			onlineBuddies = 0;
			connection.resetPresence(3);
		}
	}

	/**
	 * Reads the second element of the memory status. Returns 0 when there is no connection or on
	 * any failure.
	 */
	public final int getUnreadCount() {
		if (connection != null) {
			try {
				return (int) connection.getMemoryStatus()[1];
			} catch (Exception ex) {
			}
		}
		return 0;
	}

	public final int getOnlineCount() {
		return onlineBuddies;
	}

	/**
	 * Passes the current connection to the cursor, including null after disconnect.
	 */
	public final MessageCursor getCursor() {
		return new MessageCursor(connection);
	}

	public final void onResult(final long n, final ContactEntry phonebookPayload) {
		if (listener != null) {
			listener.onContactsModified(n, phonebookPayload.getUid());
		}
	}

	/**
	 * Returns null when the global id is not indexed or when the uid no longer has a record.
	 */
	public final Contact2 findContact(final String s) {
		final Long n;
		if ((n = contactIndex.getId(s)) == null) {
			return null;
		}
		return this.getContact(n.longValue());
	}
}
