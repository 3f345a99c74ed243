/*
 * Stores a new WaitTask as the client's keep-alive task and starts it on its own thread. It then
 * runs a ContactLoader on the current thread, passing the account only when autoLogin is set. Any
 * exception is swallowed, and the constructor rejects a null account.
 */
package unnamed;

final class LoginTask implements Runnable {
	private final XmppClient client;

	private AccountSettings account;

	private boolean autoLogin;

	public LoginTask(final XmppClient client, final AccountSettings account, final boolean autoLogin) {
		this.client = client;
		if (account == null) {
			throw new NullPointerException("Unknown account");
		}
		this.account = account;
		this.autoLogin = autoLogin;
	}

	public final void run() {
		try {
			XmppClient.setKeepAliveTask(client, new WaitTask(client));
			new Thread(XmppClient.getKeepAliveTask(client)).start();
			ContactLoader contactLoader;
			if (this.autoLogin) {
				contactLoader = new ContactLoader(client, null, this.account);
			} else {
				contactLoader = new ContactLoader(client, null, null);
			}
			contactLoader.run();
		} catch (Exception ex) {
		}
	}
}
