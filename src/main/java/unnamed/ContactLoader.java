/*
 * Runnable that fetches profiles in the background and merges them into the client's contact
 * store. When given an account, it first refreshes that account's own profile. It then walks
 * either the given pending list or the whole store, fetching only contacts that lack details. Each
 * walk stops as soon as the client's status code is no longer 2.
 */
package unnamed;

import java.util.Vector;

final class ContactLoader implements Runnable {
    private final Vector pendingItems;

    /**
     * Account whose own profile is refreshed first; null when built with the two-argument
     * constructor.
     */
    private final AccountSettings	contact;

    private final XmppClient	owner;

    public ContactLoader(XmppClient owner, Vector pendingItems) {
        this.owner = owner;
        this.pendingItems = pendingItems;
        this.contact = null;
    }

    public ContactLoader(XmppClient owner, Vector pendingItems, AccountSettings account) {
        this.owner = owner;
        this.pendingItems = pendingItems;
        this.contact = account;
    }

    public final void run() {
        if (contact != null) {
            Profile vCard = loadVCard(contact, true);
            // A failed forced download falls back to the stored profile with the same global id.
            // If both are missing, a blank profile is pushed through updateAccountDetails.
            if (vCard == null) {
                vCard = Contact2.loadProfileFor(contact.getGlobalId());
            }
            if (vCard == null) {
                try {
                    owner.updateAccountDetails(new Profile(contact.getGlobalId(), null, null, null, null, null, null, null, null, null, null, true), null, false);
                } catch (StatusException e) {
                }
            }
            else if (vCard.visible != contact.isSearchable()) {
                // Only a visibility mismatch triggers an update: the searchable flag and avatar
                // hash are copied from the profile, and the account is re-applied through
                // switchAccount.
                contact.setSearchable(vCard.visible);
                contact.setAvatarHash(vCard.avatarHash);
                try {
                    owner.switchAccount(contact, false);
                } catch (StatusException e1) {
                }
            }
        }
        if (pendingItems != null) {
            for (int i = 0; i < pendingItems.size(); ++i) {
            	final Contact2 c = (Contact2) pendingItems.elementAt(i);
                loadVCard(c, false);
                if (XmppClient.getStatusCode(owner) != 2) {
                    break;
                }
            }
        } else {
        	final MessageCursor cursor = XmppClient.getContactStore(owner).getCursor();
        	// The loop bound comes from getUnreadCount, so at most that many contacts are read
        	// from the cursor.
        	final int totalCount = XmppClient.getContactStore(owner).getUnreadCount();
            for (int i = 0; i < totalCount; ++i) {
            	final Contact2 c = cursor.fetchNext();
                loadVCard(c, false);
                if (XmppClient.getStatusCode(owner) != 2) {
                    break;
                }
                try {
                    // Pauses 200 ms between contacts when walking the whole store; the
                    // pending-list walk does not pause.
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Downloads only when forced or when the contact has no details, and otherwise returns null.
     * The result is applied to the live contact only if that contact exists and the status code is
     * still 2. The live contact is the current account for an AccountSettings, or else the store
     * entry with the same uid. Errors are swallowed.
     */
    private Profile loadVCard(Contact2 contact, boolean forceUpdate) {
        Profile vCard = null;
        if (contact != null) {
            try {
                if (forceUpdate || !contact.hasDetails()) {
                    final FileDownloader d = FileDownloader.getInstance(contact.getGlobalId());
                    vCard = d.download(XmppClient.getSession(owner), null);
                    try {
                        synchronized (XmppClient.getContactStore(owner)) {
                            Contact2 c;
                            if (contact instanceof AccountSettings) {
                                c = owner.getCurrentAccount();
                            } else {
                                c = XmppClient.getContactStore(owner).getContact(contact.getUid());
                            }
                            if (((c != null) && (vCard != null)) &&
                                    (XmppClient.getStatusCode(owner) == 2)) {
                                c.applyProfile(vCard);
                                XmppClient.getContactStore(owner).modifyContact(c, vCard, true);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (StatusException e1) {
            }
        }
        return vCard;
    }
}
