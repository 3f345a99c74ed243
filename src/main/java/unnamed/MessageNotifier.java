/*
 * A thread that, when started, calls onNewMessage on the given listener with the stored uid and
 * presence flag, so the callback runs off the caller's thread.
 */
package unnamed;

final class MessageNotifier extends Thread {

	private final ResponseListener task;
	private final long uid;
	private final boolean presence;


	public MessageNotifier(ImServiceClient imClient, ResponseListener task, long uid, boolean presence) {
		this.task = task;
		this.uid = uid;
		this.presence = presence;
	}

	public final void run() {
		task.onNewMessage(uid, presence);
	}
}
