/*
 * Runs a local message server under its fixed protocol name and fans client events out to every
 * connected handler. Each new connection resumes the XmppClient and gets its own ChatEventHandler.
 * Every notify and broadcast method walks the client list while holding that Vector's monitor,
 * which excludes other code synchronized on the same list during the loop. getCurrentAccount
 * returns a copy from AccountStore, or null when no store exists, and apply hands an account to
 * the client to switch to.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Vector;

/**
 * Local message server for the "nokia.yukonserver" protocol.
 */
public final class YukonServer extends AsyncLocalMessageServer 
{
	final XmppClient server;

	public YukonServer (XmppClient server) {
		super ("nokia.yukonserver", "1.0", -1, 1L);
		this.server = server;
	}
	
	public final ConnectionHandler createHandler(
			LocalMessageProtocolConnection process) {
		// The client is resumed before the handler for this connection is created.
		server.resume();
		return new ChatEventHandler (process, this);
	}
	
	public final boolean hasListeners () {
		Vector clients = getClients ();
		// True when at least one handler is connected.
		synchronized (clients) {
			if (clients.size() > 0) {
				return true;
			}
			return false;
		}
	}

	public final void notifyContactsModified(long operation, long uid) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				// Each client entry is cast to ChatEventHandler, the type createHandler returns.
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyContactsModified (operation, uid);
			}
		}
	}

	public final void notifyNewMessage(long uid, boolean presence) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyNewMessage (uid, presence);
			}
		}
	}

	public final void notifyContactAdded(String contactId) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyContactAdded (contactId);
			}
		}
	}

	public final void notifyAccountPresenceChanged(String presence, String location) {
		Vector clients = getClients ();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ChatEventHandler listener = (ChatEventHandler) clients.elementAt (i);
				listener.notifyAccountPresenceChanged (presence, location);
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

	public static AccountSettings getCurrentAccount() {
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
