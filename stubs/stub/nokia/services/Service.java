// Stand-in for the phone's services reached over the local message protocol: the common part.
// Each service is a server of the project's own AsyncLocalMessageServer/ConnectionHandler, reading
// requests with BinaryReader and answering with StructWriter, in the format its client writes.
package stub.nokia.services;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import unnamed.BinaryReader;
import unnamed.ConnectionHandler;
import unnamed.AsyncLocalMessageServer;
import unnamed.ProtocolVersionMessages;
import unnamed.StructWriter;

abstract class Service extends AsyncLocalMessageServer {

    Service(String name, String versions) {
        super(name, versions, -1, 1L);
    }

    public ConnectionHandler createHandler(LocalMessageProtocolConnection connection) {
        return new Client(connection, this);
    }

    /** Answers one request; the reader stands after the request's name. */
    abstract void handle(Client client, String name, BinaryReader request) throws Exception;

    static StructWriter reply(String name) {
        StructWriter w = new StructWriter();
        w.beginList("event");
        w.writeTypedString("name", name);
        return w;
    }

    static void send(ConnectionHandler client, StructWriter w) {
        w.endList();
        byte[] data = w.toByteArray();
        client.send(data, 0, data.length);
    }

    final class Client extends ConnectionHandler {
        Client(LocalMessageProtocolConnection connection, AsyncLocalMessageServer server) {
            super(connection, server);
        }

        protected void processMessage(byte[] data) {
            BinaryReader r = new BinaryReader(data);
            String name = null;
            try {
                r.readElementOfType("event", 14);
                name = r.readElementNamed("name").getUri();
                handle(this, name, r);
            } catch (Exception e) {
                System.err.println(getClass().getName() + ": " + name + ": " + e);
                byte[] error = ProtocolVersionMessages.buildErrorMessage("MessageDataError");
                send(error, 0, error.length);
            }
        }
    }
}
