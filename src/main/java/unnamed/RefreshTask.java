package unnamed;

/**
 * Task that refreshes a session and passes its name to the client.
 */
final class RefreshTask implements Runnable {

	private final Session session;
	private final XmppClient listener;
	
	/**
	 * Creates account refresher
	 * @param session - to refresh
	 */
	public RefreshTask(XmppClient listener, Session session) {
		this.listener = listener;
		this.session = session;
	}

	public final void run() {
		session.acquireLock();
		listener.broadcastMessage(session.getName());
	}
}
