package unnamed;

final class MessageNotifier extends Thread {

	private final ResponseListener task;
	private final long delayMillis;
	private final boolean immediate;


	public MessageNotifier(ImServiceClient imClient, ResponseListener task, long delayMillis, boolean immediate) {
		this.task = task;
		this.delayMillis = delayMillis;
		this.immediate = immediate;
	}

	public final void run() {
		task.onFlag(delayMillis, immediate);
	}
}
