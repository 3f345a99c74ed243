package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class MessageSession extends LocalMessageServer implements StorageApi {

    public MessageSession(String serviceName, String serviceClass, long serviceId) {
        // The super call must come first, so a null name has already been joined as "null" before
        // the check below throws.
        super(serviceName + "." + serviceClass, "1.0", -1, 1L);
        if (serviceName == null || serviceClass == null) {
            throw new NullPointerException();
        }
    }

    public final void start() {
        super.start();
        StructWriter writer = new StructWriter();
        writer.writeString("client_id", this.serviceName);
        byte[] data = writer.buffer.toByteArray();
        // The registration payload carries only the client_id.
        this.register(this.serviceName, "Conv-BEB", data);
    }

    public final void close() {
        super.close();
        ServiceRegistry registry = null;
        try {
            registry = ServiceRegistry.getInstance();
            // The registry is stopped even if deregistering throws.
            registry.deregister(this.serviceName, this.getLocalUrl());
        } finally {
            if (registry != null) {
                registry.stop();
            }
        }
    }

    /**
     * Locks are taken in the order clients, then the handler's subscriptions. A null topic matches
     * every key. A mask of 0 matches every operation.
     */
    public final void notifySubscribers(String topic, int operation) {
        Vector clients = this.clients;
        synchronized(clients) {
            for(int index = 0; index < clients.size(); ++index) {
                AccountRequestHandler handler = (AccountRequestHandler)clients.elementAt(index);
                // only the subscriptions of the topic (all of them for a null topic) whose mask matches are notified
                String filter = topic;
                if (handler.subscriptions != null) {
                    synchronized(handler.subscriptions) {
                        Enumeration keys = handler.subscriptions.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String)keys.nextElement();
                            long mask;
                            // A subscription is skipped when the topic differs from its key, or
                            // when its mask is non-zero and shares no bit with the operation.
                            // Example: mask 6 with operation 4 is notified; mask 6 with operation
                            // 1 is skipped.
                            if (filter != null && !filter.equals(key)
                                    || (mask = ((Long)handler.subscriptions.get(key)).longValue()) != 0L && (mask & operation) == 0L) {
                                continue;
                            }
                            try {
                                StructWriter writer = new StructWriter();
                                ProtocolVersionMessages.addClientHeaders(writer, "Notify", key);
                                writer.writeNamedByte("trans_id", 1);
                                writer.writeULong("notify_operation", (long)operation);
                                writer.endList();
                                byte[] data = writer.buffer.toByteArray();
                                ((MessageLoop)handler).connection.send(data, 0, data.length);
                            } catch (IOException e) {
                                // A send failure stops the remaining subscriptions of this handler
                                // only. Other handlers are still notified.
                                break;
                            }
                        }
                    }
                }
            }

        }
    }

    public final MessageLoop createClient(LocalMessageProtocolConnection connection) {
        return new AccountRequestHandler(connection, this, this);
    }
}
