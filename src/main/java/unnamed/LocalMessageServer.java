/*
 * Serves a local message service. start opens the server connection for serviceName and runs run
 * on a new thread. run accepts one client connection at a time, wraps it with createClient, keeps
 * it in clients and runs it on its own thread. At the client limit it waits on lock instead. close
 * clears running, closes the server connection, wakes that wait and closes the clients.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;
import java.util.Vector;

import stub.nokia.mid.s40.io.Connector;

/**
 * Server end of a local message service whose clients are each served by a MessageLoop;
 * it can announce itself in the service registry.
 */
public abstract class LocalMessageServer implements Runnable {
    private LocalMessageProtocolServerConnection serverConnection;
    final String serviceName;
    final String versions;
    final long version;
    private final int maxClients;
    final Object lock = new Object();
    Vector clients = new Vector();
    private boolean running;

    public LocalMessageServer(String serviceName, String versions, int maxClients, long version) {
        // Only the names are checked; maxClients and version are taken as given.
        if (serviceName == null || versions == null) {
            throw new NullPointerException();
        }
        this.serviceName = serviceName;
        this.versions = versions;
        this.maxClients = maxClients;
        this.version = version;
    }

    public void start() {
        try {
            this.serverConnection = (LocalMessageProtocolServerConnection) Connector.open("localmsg://:" + this.serviceName);
        } catch (IOException e) {
            // The IOException is rethrown unchecked; running stays false and no thread starts.
            throw new IllegalStateException(e.toString());
        }
        // Set before the thread starts so the first test in run passes.
        this.running = true;
        new Thread(this).start();
    }

    public void close() {
        this.running = false;
        try {
            this.serverConnection.close();
        } catch (IOException e) {
        }
        // Wakes run if it waits at the client limit, so it sees running false and ends.
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        // Ends only once clients is empty, so each MessageLoop close has to take its own entry out
        // of the vector.
        while (this.clients.size() > 0) {
            ((MessageLoop) this.clients.firstElement()).close();
        }
    }

    public abstract MessageLoop createClient(LocalMessageProtocolConnection connection);

    public final String getLocalUrl() {
        return "localmsg://" + this.serviceName;
    }

    /** Registers the service in the service registry, with its metadata. */
    final void register(String service, String metadataEncoding, byte[] metadata) {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        try {
            registry.register(new ServiceDescriptor(service, getLocalUrl(), metadataEncoding, metadata), this.versions);
        } finally {
            // The registry is stopped even when register throws.
            registry.stop();
        }
    }

    public void run() {
        while (this.running) {
            try {
                // -1 means no limit; with maxClients 2 and two clients kept, the loop waits on
                // lock instead of accepting.
                if (this.maxClients == -1 || this.clients.size() < this.maxClients) {
                    MessageLoop client = createClient(this.serverConnection.acceptAndOpen());
                    this.clients.addElement(client);
                    new Thread(client).start();
                    // Skips the wait, so the next connection is accepted at once.
                    continue;
                }
                synchronized (this.lock) {
                    this.lock.wait();
                }
            } catch (IOException e) {
                // A failing accept, for one as after close shut the connection, ends the loop.
                this.running = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
