// Stand-in for the connector of the Series 40 local message protocol, which the project's files
// import as stub.nokia.mid.s40.io.Connector. "localmsg://:name" opens a server, "localmsg://name" a
// client of it. Each message travels over loopback TCP (127.0.0.1) as a 4-byte length and its bytes,
// so servers and clients meet across processes (each emulator its own JVM) and within one.
// A name finds its port through a file <name>.port in the directory of the system property
// localmsg.dir (default: <java.io.tmpdir>/localmsg), which the server writes when it opens.
package stub.nokia.mid.s40.io;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.Connection;

/**
 * A server binds an ephemeral loopback port and writes it to the name's port file; opening a
 * client name reads that file and connects, a missing file giving an IOException, and the mode and
 * timeouts arguments are ignored. Accepted sockets and client sockets share one Client class,
 * whose receive reuses the message's buffer when it is large enough. Closing a server deletes its
 * port file, so later clients no longer find it.
 */
public final class Connector {
    private static final String SCHEME = "localmsg://";

    private Connector() {
    }

    public static Connection open(String url) throws IOException {
        return open(url, 3, false);
    }

    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (url == null || !url.toLowerCase().startsWith(SCHEME)) {
            throw new IllegalArgumentException("Not a localmsg URL: " + url);
        }
        String name = url.substring(SCHEME.length());
        if (name.startsWith(":")) {
            return new Server(name.substring(1));
        }
        File file = portFile(name);
        int port;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                port = Integer.parseInt(in.readLine().trim());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IOException("No local message server '" + name + "' (" + file + ")");
        }
        return new Client(new Socket(InetAddress.getByName("127.0.0.1"), port));
    }

    static File portFile(String name) {
        String dir = System.getProperty("localmsg.dir");
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "localmsg").getPath();
        }
        return new File(dir, name + ".port");
    }

    static final class Server implements LocalMessageProtocolServerConnection {
        private final ServerSocket socket;
        private final File file;

        Server(String name) throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            file = portFile(name);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write((socket.getLocalPort() + "\n").getBytes("US-ASCII"));
            } finally {
                out.close();
            }
        }

        public LocalMessageProtocolConnection acceptAndOpen() throws IOException {
            return new Client(socket.accept());
        }

        public void close() throws IOException {
            socket.close();
            file.delete();
        }
    }

    static final class Client implements LocalMessageProtocolConnection {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        public LocalMessageProtocolMessage newMessage(String text) {
            return new LocalMessageProtocolMessage(text == null ? null : text.getBytes());
        }

        public void receive(LocalMessageProtocolMessage message) throws IOException {
            int length = in.readInt();
            byte[] data = message.getData();
            if (data.length < length) {
                data = new byte[length];
            }
            in.readFully(data, 0, length);
            message.setData(data, length);
        }

        public void send(byte[] data, int offset, int length) throws IOException {
            synchronized (out) {
                out.writeInt(length);
                out.write(data, offset, length);
                out.flush();
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
