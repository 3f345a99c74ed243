/*
 * A Thread that runs the given Runnable under a generated name.
 */
package unnamed;

public final class WorkerThread extends Thread {
	public WorkerThread(Runnable runnable){
        super(runnable, "x-" + Thread.activeCount() + 1);
    }

	public final void run() {
		super.run();
	}
}
