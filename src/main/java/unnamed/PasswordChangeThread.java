package unnamed;

/**
 * Carries out an AccountOperation of mode 12 (password change) off the handler's thread and
 * sends its reply, whose header the handler has already written, when done.
 */
final class PasswordChangeThread extends Thread
{
	private final AccountRequestHandler handler;
	private final String userName;
	private final String password;
	private final StructWriter result;

	PasswordChangeThread(AccountRequestHandler handler, String clientId, long uid, String userName,
			     String password, StructWriter result)
	{
		this.handler = handler;
		this.userName = userName;
		this.password = password;
		this.result = result;
	}

	public void run()
	{
		result.writeString("status", handler.services.lookupEntry(userName, password));
		result.endList();
		byte[] data = result.toByteArray();
		handler.send(data, 0, data.length);
	}
}
