/*
 * Callbacks for service events: contact changes, new messages, history locks, connection state,
 * added contacts, authorization requests and own presence.
 */
package unnamed;

/**
 * Listener for the IM service's notifications.
 */
public interface ResponseListener
{
	public void onContactsModified(long operation, long uid);

	public void onNewMessage(long uid, boolean presence);

	public void onHistoryLock(String chatId);

	public void onConnectionState(byte status);

	public void onContactAdded(String contactId);

	public void onAuthorizeRequest(String contactId);

	public void onAccountPresenceChanged(String presenceText, String location);
}
