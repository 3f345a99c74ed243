package unnamed;

/**
 * Keeps the own position for the broadcasts to contacts: while tracking and not paused, measures
 * the serving cell through the SUPL server at the broadcast interval the user chose (and at once on
 * refresh), and names the position after the nearest own place. XmppClient sends the last position.
 */
public final class LocationTracker implements Runnable {
    /** Own places within this many metres of the cell's position name it. */
    private static final float PLACE_DISTANCE = 1000f;

    /**
     * There is one tracker at a time; register replaces it after stopping the old one's thread.
     */
    private static LocationTracker instance = null;

    private CellLocator locator = null;
    private Thread thread = null;
    private int interval = -1;
    private boolean fromAir = false;
    private boolean paused = true;
    private boolean due = false;
    private BlockedContact lastLocation = null;

    public static synchronized void register(YukonServer server) {
        if (instance != null) {
            instance.stopTracking();
        }
        instance = new LocationTracker();
    }

    public static synchronized LocationTracker getInstance() {
        return instance;
    }

    public final void start(int intervalSeconds, boolean fromAir) {
        startTracking(intervalSeconds, fromAir);
    }

    public final synchronized void startTracking(int intervalSeconds, boolean fromAir) {
        this.interval = intervalSeconds;
        this.fromAir = fromAir;
        // Only one thread is started; later calls just change the interval and accuracy and wake
        // that thread.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        notifyAll();
    }

    public final synchronized void stopTracking() {
        this.interval = -1;
        // Clearing thread makes run return at its next wake, because run checks that it is still
        // the current thread.
        this.thread = null;
        notifyAll();
    }

    public final void stop() {
        stopTracking();
        synchronized (LocationTracker.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public final synchronized void pause() {
        // This does not notify, so a running wait ends at its timeout and then keeps waiting
        // because paused is set.
        this.paused = true;
    }

    public final synchronized void resume() {
        this.paused = false;
        notifyAll();
    }

    /** Measures again at once (the interval or the own places changed). */
    public final synchronized void refresh() {
        this.due = true;
        notifyAll();
    }

    public final synchronized void useHighAccuracy() {
        this.fromAir = true;
    }

    public final synchronized void useLowAccuracy() {
        this.fromAir = false;
    }

    /** The last position; measured now when none is known yet. */
    public final BlockedContact getLastLocation() {
        boolean air;
        synchronized (this) {
            if (this.lastLocation != null) {
                return this.lastLocation;
            }
            air = this.fromAir;
        }
        // The measurement runs outside the lock, so the caller blocks for it but the other tracker
        // methods stay usable.
        locate(air);
        synchronized (this) {
            return this.lastLocation;
        }
    }

    public final void run() {
        while (true) {
            boolean air;
            synchronized (this) {
                if (this.thread != Thread.currentThread()) {
                    return;
                }
                if (!this.due) {
                    // While paused, wait(0) waits until notified; otherwise the interval goes from
                    // seconds to milliseconds, e.g. 60 gives 60000. An interval of 0 also waits
                    // without a limit.
                    long wait = this.paused ? 0L : this.interval * 1000L;
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // A wake while paused with nothing due goes back to waiting; a stopped or
                    // replaced thread returns at the top of the loop.
                    if (this.paused && !this.due || this.thread != Thread.currentThread()) {
                        continue;
                    }
                }
                // due is cleared before measuring, so a refresh that arrives during a measurement
                // triggers another one.
                this.due = false;
                air = this.fromAir;
            }
            locate(air);
        }
    }

    private void locate(boolean fromAir) {
        CellLocator cells;
        synchronized (this) {
            if (this.locator == null) {
                // The cell locator is created once, on first use, by either the thread or
                // getLastLocation.
                this.locator = Registry.createCache(AppState.state);
            }
            cells = this.locator;
        }
        // -1 means no measurement; the previous position is then kept.
        if (cells.locate(fromAir) == -1) {
            return;
        }
        BlockedContact here = new BlockedContact(null, cells.current());
        // The position takes the name of the nearest own place within PLACE_DISTANCE metres; with
        // no such place the description stays unset.
        BlockedContact place = LocationStore.findNearest(null, here, PLACE_DISTANCE, false);
        if (place != null) {
            here.description = place.name;
        }
        synchronized (this) {
            this.lastLocation = here;
        }
    }
}
