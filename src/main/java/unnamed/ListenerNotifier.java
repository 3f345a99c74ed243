/*
 * Runnable that passes one payload to every ResultListener on its EventBus in enumeration order; a
 * listener that throws is skipped so the rest still receive it.
 */
package unnamed;

import java.util.Enumeration;

final class ListenerNotifier implements Runnable {
	ValueProvider2 payload;

	private final EventBus owner;

	private ListenerNotifier(final EventBus owner, final byte b) {
		this.owner = owner;
		this.payload = null;
	}

	public final void run() {
		final Enumeration elements = EventBus.getListeners(this.owner).elements();
		while (elements.hasMoreElements()) {
			final ResultListener resultListener = (ResultListener) elements.nextElement();
			try {
				resultListener.onResult(this.payload);
			} catch (Throwable t) {
			}
		}
	}

	ListenerNotifier(final EventBus eventBus) {
		this(eventBus, (byte) 0);
	}
}
