package unnamed;

public final class Timer2 extends Thread {
	public Timer2(Runnable runnable){
        super(runnable, "x-" + Thread.activeCount() + 1);
    }

	public final void run() {
		super.run();
	}
}
