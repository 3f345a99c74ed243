package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Local message server for the "nokia.yukonserver" protocol.
 */
public final class YukonServer extends LocalMessageServer2 
{
	final XmppClient server;

	public YukonServer (XmppClient server) {
		super ("nokia.yukonserver", "1.0", -1, 1L);
		this.server = server;
	}
	
	public final ConnectionHandler createHandler(
			LocalMessageProtocolConnection process) {
		server.resume();
		return new ChatEventHandler (process, this);
	}
	
	public final boolean hasListeners () {
		Vector clients = getClients ();
		synchronized (clients) {
			if (clients.size() > 0) {
				return true;
			}
			return false;
		}
	}

	public final void notifyRange(long interval, long fromId) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyContactsModified (interval, fromId);
			}
		}
	}

	public final void notifyFlag(long contactId, boolean composing) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyNewMessage (contactId, composing);
			}
		}
	}

	public final void notifyText(String code) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyContactAdded (code);
			}
		}
	}

	public final void notifyPair(String photoId, String userId) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyAccountPresenceChanged (photoId, userId);
			}
		}
	}

	public final void broadcastChatHistory(String chatId) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				((ChatEventHandler) clients.elementAt (i)).notifyHistoryLock (chatId);
			}
		}
	}

	public final void broadcastConnectionStatus(byte status) throws IOException {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				((ChatEventHandler) clients.elementAt (i)).notifyConnectionState (status);
			}
		}
	}

	public final void notifyAuthorizeRequest(String contactId) throws IOException {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				((ChatEventHandler) clients.elementAt (i)).notifyAuthorizeRequest (contactId);
			}
		}
	}

	public static AccountSettings getCurrentSession() {
		AccountStore mgr = AccountStore.getInstance ();
		if (mgr != null) {
			return mgr.copyAccount();
		}
		return null;
	}

	public final void apply(AccountSettings account, boolean update) 
		throws StatusException {
		this.server.switchAccount (account, update);
	}
		
}
