/*
 * Registers the waiter in MessageCache under its name when constructed and again on reset. waitFor
 * blocks in slices of at most one second until a result is set, cancel is called or the time runs
 * out, and then removes the cache entry.
 */
package unnamed;

/**
 * Synchronizes request and response. The waiting request is suspended until the
 * response arrives, the request is cancelled or the timeout passes.
 */

public final class RequestWaiter {
	private final String name;
	private ValueProvider2 result = null;
	private Notifier handler = null;
	private boolean cancelled = false;
	
	public RequestWaiter(String name) {
		this.name = name;
		
		MessageCache cache = MessageCache.getInstance();
		cache.put(this);
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final ValueProvider2 getResult() {
		return this.result;
	}
	
	public final void setResult(ValueProvider2 result) {
		this.result = result;
	}
	
	public final void reset() {
		this.result = null;
		this.cancelled = false;
		MessageCache cache = MessageCache.getInstance();
		cache.put(this);
	}
	
	/**
	 * Each slice is counted in full even if the wait is woken early; a timeout of 2500 gives
	 * slices of 1000, 1000 and 500. setResult does not notify, so a result is noticed only at the
	 * end of the current slice.
	 */
	public final void waitFor(long timeout) throws InterruptedException {
		long timeLeft = timeout;

		while (!this.cancelled && this.result == null && timeLeft > 0) {
			long t = Math.min(timeLeft, 1000);
			synchronized (this) {
				wait(t);
				timeLeft -= t;
			}
		}
		
		MessageCache cache = MessageCache.getInstance();
		cache.removeEntry(this.name);
	}
	
	/**
	 * A second call does nothing; the first call runs the handler and then wakes waitFor.
	 */
	public final void cancel() {
		if (this.cancelled) {
			return;
		} else {
			this.cancelled = true;
			if (this.handler != null) {
				this.handler.onEvent();
			}
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	public final Notifier getHandler() {
		return this.handler;
	}
	
	public final boolean hasHandler() {
		if (this.handler != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public final void setHandler(Notifier handler) {
		this.handler = handler;
	}
}
