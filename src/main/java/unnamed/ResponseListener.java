package unnamed;

/**
 * Listener for client events.
 */
public interface ResponseListener
{
	public void onProgress(long max, long amount);

	public void onFlag(long value, boolean flag);

	public void onMessage(String msg);

	public void onCode(byte type);

	public void onWarning(String stringResource);

	public void onError(String stringResource);

	public void onEvent(String from, String code);
}
