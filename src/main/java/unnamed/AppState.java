package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The server's own state: the MIDlet's properties, the time of the last roster sync and
 * the source of new contact ids.
 */
public final class AppState extends PersistentState {
    public static AppState state;

    private long lastSync = 0L;
    private long lastTime = 0L;

    public AppState(MIDlet midlet) {
        super("bg_state", midlet);
    }

    /**
     * The current time in seconds, strictly increasing from call to call: new contacts take it as
     * their phonebook uid (32 bits, above the reserved ones).
     */
    public final synchronized long currentTime() {
        long now = System.currentTimeMillis() / 1000;
        if (now <= this.lastTime) {
            now = this.lastTime + 1;
        }
        this.lastTime = now;
        return now;
    }

    public final synchronized void setLastSync(long time) {
        this.lastSync = time;
        save();
    }

    protected final void readState(DataInputStream in) throws IOException {
        this.lastSync = in.readLong();
        this.lastTime = in.readLong();
    }

    protected final void writeState(DataOutputStream out) throws IOException {
        out.writeLong(this.lastSync);
        out.writeLong(this.lastTime);
    }
}
