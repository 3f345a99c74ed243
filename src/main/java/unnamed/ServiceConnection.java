/*
 * Keeps a connection to a named local message-protocol service and runs its receive loop on its
 * own thread. start opens the connection, optionally reads the service's protocol version into a
 * number, and launches the loop. Requests follow a handshake on responseLock: request sends a
 * message, records the expected event name and waits up to five seconds. The loop then hands it a
 * parser or an error and waits itself, so one reply is taken before the next message comes. Events
 * named in methodNames skip this path and go to a MessageDispatcher thread. stop closes the
 * connection and wakes both waiters.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import stub.nokia.mid.s40.io.Connector;

/**
 * Connection to a local protocol service.
 * 
 */
public abstract class ServiceConnection extends MessageListener implements Runnable {
    public String serviceName;
    private String protocolName;
    private String protocolVersion;
    /**
     * Protocol version cut to at most two parts and parsed, e.g. "1.2.3" becomes 1.2.
     */
    public double version;
    private LocalMessageProtocolConnection connection;
    private String[] methodNames;

    protected Object responseLock;
	/**
	 * Guards the connection's close and the creation and shutdown of messageWorker between stop
	 * and the receive loop.
	 */
	private Object stateLock;
    private String expectedMethod;
    private BinaryReader response;
    private IOException ioError;
    private ValidationException serviceError;
    private MessageDispatcher messageWorker;

    public ServiceConnection(String serviceName, String protocolName, 
            String[] methodNames) {
        this.serviceName = serviceName;
        this.protocolName = protocolName;
        this.methodNames = methodNames;
        reset();
    }

    /**
     * Gives both locks fresh objects and clears the response slots; it runs in the constructor and
     * again in start before a new connection.
     */
    private final void reset() {
		this.stateLock = new Object();
        this.responseLock = new Object();
        this.response = null;
        this.expectedMethod = null;
        this.ioError = null;
        this.serviceError = null;
    }

    /**
     * Does nothing when already connected. Any failure, including a checked IOException, leaves
     * through rethrow without being declared.
     */
    protected synchronized void start() {
        try {
            if (this.connection != null) {
                return;
            }

            reset();

            try {
                // Uses the stub Connector when that class can be loaded, otherwise
                // XmlEscaper.openLocalConnection.
                Class.forName("stub.nokia.mid.s40.io.Connector");
                this.connection = (LocalMessageProtocolConnection) 
                        Connector.open(this.serviceName, 
                            3, true);
            } catch (ClassNotFoundException e) {
                this.connection = XmlEscaper.openLocalConnection(
                        this.serviceName);
            }

            if (this.protocolName != null) {
                this.protocolVersion = ProtocolVersionMessages.queryProtocolVersion(
                    this.connection, this.protocolName);

                // With no version returned, the connection is closed before failing, so a later
                // start can try again.
                if (this.protocolVersion == null) {
                    stop();
                    throw new IOException("no supported protocol version found");
                }

                // Reduce version number to 2 numbers for Double.parseDouble()
                int firstPeriod = this.protocolVersion.indexOf('.');
                // A version without a period gives -1 for both searches and stays whole, e.g. "2"
                // parses to 2.0.
                int secondPeriod = this.protocolVersion.indexOf('.', 
                        firstPeriod + 1);

                if (secondPeriod != -1) {
                    this.protocolVersion 
                            = this.protocolVersion.substring(0, secondPeriod);
                }

                this.version = Double.parseDouble(this.protocolVersion);
            }

            Thread newThread = new Thread(this);
            newThread.start();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Closing sets connection to null, which ends the receive loop; waiters on responseLock are
     * woken with no expected method.
     */
    public void stop() {
    	synchronized (this.stateLock) {
            if (this.connection != null) {
    	    	XmlEscaper.closeLocalConnection(this.connection);
                this.connection = null;

                synchronized (this.responseLock) {
                    this.expectedMethod = null;
                    this.responseLock.notifyAll();
                }
            }

            // Stop alert messages handling
            if (this.messageWorker != null) {
                MessageDispatcher worker = this.messageWorker;
                // Clears the worker's running flag and wakes it through its own monitor.
                worker.running = false;
                synchronized (worker) {
                    worker.notifyAll();
                }
                this.messageWorker = null;
            }
    	}
    }

    /**
     * Throws an undeclared IOException once stop has closed the connection.
     */
    protected final void checkConnected() {
        if (this.connection == null) {
            throw rethrow(new IOException("Connection closed"));
        }
    }

    protected final void send(byte[] message) {
        checkConnected();
        try {
            this.connection.send(message, 0, message.length);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * The caller must hold responseLock's monitor, as Object.wait throws
     * IllegalMonitorStateException otherwise. The response, service error and I/O error are read
     * once and always cleared afterwards, so each call starts with empty slots.
     */
    protected final BinaryReader request(String method, byte[] message) 
            throws IOException, ValidationException {
        send(message);
        this.expectedMethod = method;

        try {
            // Waits at most 5000 ms; an interrupt just ends the wait early.
            this.responseLock.wait(5000);
        } catch (InterruptedException e) {
        }

        try {
            // Nothing arrived: a closed connection fails through checkConnected, an open one
            // becomes a receive timeout.
            if (this.response == null 
                    && this.ioError == null 
                    && this.serviceError == null) {
                checkConnected();
                this.ioError = new IOException("Receive timeout");
            }

            // A service error takes precedence over an I/O error when both are set.
            if (this.serviceError != null) {
                throw this.serviceError;
            } else if (this.ioError != null) {
                throw this.ioError;
            }

            return this.response;
        } finally {
            this.response = null;
            this.serviceError = null;
            this.ioError = null;
        }
    }

    /**
     * Clears the expected method and wakes waiters; the caller must hold responseLock's monitor.
     */
    protected final void releaseWait() {
        this.expectedMethod = null;
        this.responseLock.notifyAll();
    }

    /**
     * Does nothing here.
     */
    protected void onMessage(byte[] message) 
            throws IOException, ValidationException {
    }

    /**
     * Handle protocol messages from another MIDlet.
     */
    public void run() {
        LocalMessageProtocolMessage request = null;
        
        // Loops until stop sets connection to null.
        while (this.connection != null) {
            BinaryReader parser;
            
            // The message object is created on the first pass and reused for each receive.
            if (request == null) {
                request = this.connection.newMessage(null);
            }

            try {
                this.connection.receive(request);
                // Each message must start with an "event" element of type 14 followed by a "name"
                // element whose URI is the method name.
                parser = new BinaryReader(request.getData(),
                        0, request.getLength());
                parser.readElementOfType("event", 14);
                String methodName = parser.readElementNamed("name").getUri();

                boolean isAlert = false;
            	synchronized (this.stateLock) {
                	// stop may have closed the connection during receive; the loop then ends at
                	// once.
                	if (this.connection == null) {
                		return;
                	}
	
                    if (this.methodNames != null) {
                        // Method names are matched without regard to case; a match sends the
                        // message to the worker, started on the first match.
                        for (int i = 0; i < this.methodNames.length; ++i) {
                            if (this.methodNames[i].equalsIgnoreCase(methodName)) {
                                isAlert = true;
                            }
                        }
                    }

                    if (isAlert) {
                        if (this.messageWorker == null) {
                            this.messageWorker = new MessageDispatcher(this);
                            Thread t = new Thread(this.messageWorker);
                            t.start();
                        }

                        this.messageWorker.enqueue(request);
                        continue;
                    }
                }

                synchronized (this.responseLock) {
                    // A message that nobody waits for is dropped; one with a different name than
                    // expected is turned into a ValidationException and reported to the waiting
                    // caller.
                    if (this.expectedMethod == null) {
                        // Unknown method and no-one is waiting for a response
                        // -> ignore. 
                        continue;
                    } else if (!this.expectedMethod.equalsIgnoreCase(methodName)) {
                        throw new ValidationException("[" + "ServiceConnection" 
                                + ".run] Invalid method name '" + methodName 
                                + "', should have been '"
                                + this.expectedMethod + "'");
                    }

                    // Hands the parser to request, wakes it, and then waits up to 5000 ms so the
                    // reply is taken before another receive.
                    this.response = parser;
                    this.responseLock.notifyAll();

                    if (this.connection != null) {
                        try {
                            this.responseLock.wait(5000);
                        } catch (InterruptedException e) {}
                    }
                }
            } catch (ValidationException e) {
                // If client thread still waiting for a response....
                synchronized (this.responseLock) {
                    // Stores the error for the waiting request, wakes it and gives it up to 5000
                    // ms to read the error before the next receive.
                    this.serviceError = e;
                    this.responseLock.notifyAll();
                    try {
                        this.responseLock.wait(5000);
                    } catch (InterruptedException ex) {}
                }
            } catch (IOException e) {
                // If client thread still waiting for a response....
                synchronized (this.responseLock) {
                    this.ioError = e;
                    this.responseLock.notifyAll();
                    try {
                        this.responseLock.wait(5000);
                    } catch (InterruptedException ex) {}
                }
            } catch (Exception e) {
                // If client thread still waiting for a response....
                synchronized (this.responseLock) {
                    // Any other exception is turned into an IOException carrying its text.
                    this.ioError = new IOException(e.toString());
                    this.responseLock.notifyAll();
                    try {
                        this.responseLock.wait(5000);
                    } catch (InterruptedException ex) {}
                }
            }
        }
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; it never
        // returns, and the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
