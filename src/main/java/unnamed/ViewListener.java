/*
 * Callbacks for session events: disconnection, presence updates, incoming messages, subscription
 * and roster changes, and contact location.
 */
package unnamed;

public interface ViewListener {

    void onDisconnected(boolean noReconnect);

    void onPresence(String jid, int status, String text, String avatarHash, boolean checkAvatar);

    void onMessage(String jid, String resource, String thread, String text);

    void onSubscriptionRequest(String jid, boolean checked);

    void onSubscribed(String jid);

    void onUnsubscribed(String jid);

    void onRosterItemRemoved(String jid);

    void onRosterItemAdded(String jid);

    void onLocation(String jid, BlockedContact location);
}
