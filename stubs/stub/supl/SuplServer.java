/*
 * Stand-in for the SUPL location server (SLP) that CellLocator asks for the position of the serving
 * cell. It speaks the bit-packed messages of CellLocator (BitWriter/BitReader): a SUPL START with
 * the cell's identity is answered by a SUPL RESPONSE that opens a session, the SUPL POS INIT of
 * that session by a SUPL END with the cell's position from the cell table (cells.txt beside this
 * file). An unknown cell, or a POS INIT outside the session, gets a SUPL END with a status code and
 * no position.
 * Run: java -cp target/classes stub.supl.SuplServer PORT CELL-TABLE
 */
package stub.supl;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import unnamed.BitReader;
import unnamed.BitWriter;

public class SuplServer {
    static final int SUPL_START = 1, SUPL_RESPONSE = 2, SUPL_POS_INIT = 3, SUPL_END = 5;
    static final int POS_METHOD_FAILURE = 6, INVALID_SESSION_ID = 12, UNEXPECTED_MESSAGE = 2;

    /** "mcc mnc lac cell" (lac "-" for UMTS) to {latitude, longitude}. */
    private final Map<String, double[]> cells = new HashMap<>();
    private int nextSession = 1;

    public static void main(String[] args) throws IOException {
        SuplServer server = new SuplServer();
        server.loadCells(args[1]);
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SUPL stand-in on 127.0.0.1:" + args[0] + ", " + server.cells.size() + " cells");
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket)).start();
        }
    }

    void loadCells(String path) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 6 || f[0].startsWith("#")) {
                    continue;
                }
                cells.put(f[0] + " " + f[1] + " " + f[2] + " " + f[3],
                        new double[] {Double.parseDouble(f[4]), Double.parseDouble(f[5])});
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Request session = null;
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException e) {
                    return;
                }
                byte[] pdu = new byte[length];
                pdu[0] = (byte) (length >> 8);
                pdu[1] = (byte) length;
                in.readFully(pdu, 2, length - 2);
                Request request = Request.decode(pdu);
                System.out.println("request " + request);
                double[] position = cells.get(request.cellKey());
                byte[] answer;
                if (request.type == SUPL_START && position != null) {
                    request.slpSession = new byte[] {0, 0, (byte) (nextSession >> 8), (byte) nextSession++};
                    session = request;
                    answer = encode(request, SUPL_RESPONSE, null, 0);
                } else if (request.type == SUPL_START) {
                    answer = encode(request, SUPL_END, null, POS_METHOD_FAILURE);
                } else if (request.type != SUPL_POS_INIT) {
                    answer = encode(request, SUPL_END, null, UNEXPECTED_MESSAGE);
                } else if (session == null || request.slpSession == null
                        || !java.util.Arrays.equals(session.slpSession, request.slpSession)) {
                    answer = encode(request, SUPL_END, null, INVALID_SESSION_ID);
                } else if (position == null) {
                    answer = encode(request, SUPL_END, null, POS_METHOD_FAILURE);
                } else {
                    answer = encode(request, SUPL_END, position, 0);
                }
                out.write(answer);
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** What the server reads of a request: the session, the message type and the cell. */
    static final class Request {
        int setSessionId;
        byte[] imsi = new byte[8];
        byte[] slpSession;
        int type;
        boolean umts;
        int mcc, mnc, lac;
        long cellId;

        String cellKey() {
            return mcc + " " + mnc + " " + (umts ? "-" : String.valueOf(lac)) + " " + cellId;
        }

        public String toString() {
            return "type " + type + " cell " + cellKey() + (slpSession != null ? " in session" : "");
        }

        static Request decode(byte[] pdu) {
            BitReader r = new BitReader(pdu);
            Request q = new Request();
            r.skipBits(16 + 24);
            int sessions = r.readBits(2);
            if ((sessions & 2) == 0) {
                throw new IllegalArgumentException("no SET session");
            }
            q.setSessionId = (int) r.readLong(16);
            r.readBits(1);
            // Only an IMSI is accepted as the SET identity here. SUPL also lets a SET identify
            // itself by other kinds, such as an MSISDN or an IP address; a request using one of
            // those throws, and the catch in serve then closes the connection without any SUPL
            // END.
            if (r.readBits(3) != 3) {
                throw new IllegalArgumentException("SET id is not an IMSI");
            }
            for (int i = 0; i < 8; i++) {
                q.imsi[i] = (byte) r.readBits(8);
            }
            if ((sessions & 1) != 0) {
                q.slpSession = new byte[4];
                for (int i = 0; i < 4; i++) {
                    q.slpSession[i] = (byte) r.readBits(8);
                }
                r.readBits(1);
                if (r.readBoolean()) {
                    r.skipBits((r.readBits(8) + 1) * 6);
                } else {
                    r.skipBits((r.readBoolean() ? 16 : 4) * 8);
                }
            }
            r.readBits(1);
            q.type = r.readBits(3);
            if (q.type != SUPL_START && q.type != SUPL_POS_INIT) {
                return q;
            }
            // SET capabilities (and for POS INIT the presence bits of its optional parts)
            r.skipBits(q.type == SUPL_START ? 18 : 23);
            r.readBits(1);
            int cellKind = r.readBits(2);
            // extension bit and the presence bits of the cell's optional parts
            r.skipBits(cellKind == 0 ? 3 : 4);
            q.mcc = (int) r.readLong(10);
            q.mnc = (int) r.readLong(10);
            if (cellKind == 0) {
                q.lac = (int) r.readLong(16);
                q.cellId = r.readLong(16);
            } else if (cellKind == 1) {
                q.umts = true;
                q.cellId = r.readLong(28);
            } else {
                // Only GSM and WCDMA cells are read here. SUPL also defines a CDMA cell, and a
                // request carrying one throws, which closes the connection.
                throw new IllegalArgumentException("cell kind " + cellKind);
            }
            return q;
        }
    }

    static byte[] encode(Request q, int type, double[] position, int status) {
        BitWriter w = new BitWriter();
        w.writeBytes(new byte[] {0, 0, 1, 0, 0});
        w.writeBits(q.slpSession != null ? 3 : 2, 2);
        writeLong(w, q.setSessionId, 16);
        w.writeBits(0, 1);
        w.writeBits(3, 3);
        w.writeBytes(q.imsi);
        if (q.slpSession != null) {
            w.writeBytes(q.slpSession);
            w.writeBits(0, 1);
            w.writeBits(0, 1);
            w.writeBits(0, 1);
            w.writeBytes(new byte[] {127, 0, 0, 1});
        }
        w.writeBits(0, 1);
        w.writeBits(type, 3);
        if (type == SUPL_RESPONSE) {
            // no optional parts; position method: enhanced cell id
            w.writeBits(0, 4);
            w.writeBits(0, 1);
            w.writeBits(6, 4);
        } else {
            w.writeBits(0, 1);
            w.writeBits((position != null ? 4 : 0) | (status != 0 ? 2 : 0), 3);
            if (position != null) {
                w.writeBits(0, 1);
                w.writeBits(0, 1);
                SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = utc.format(new Date());
                w.writeBits(time.length(), 8);
                for (int i = 0; i < time.length(); i++) {
                    w.writeBits(time.charAt(i), 7);
                }
                w.writeBits(0, 1);
                w.writeBits(0, 3);
                w.writeBits(position[0] < 0 ? 1 : 0, 1);
                writeLong(w, Math.min(8388607L, Math.round(Math.abs(position[0]) / 90 * 8388608)), 23);
                writeLong(w, Math.round(position[1] / 360 * 16777216) + 8388608L, 24);
            }
            if (status != 0) {
                w.writeBits(0, 1);
                w.writeBits(status, 5);
            }
        }
        return w.toByteArray(true);
    }

    /** Writes the low n bits of value, most significant first (BitWriter takes at most 8 at a time). */
    static void writeLong(BitWriter w, long value, int n) {
        int first = n % 8 == 0 ? 8 : n % 8;
        w.writeBits((int) (value >>> (n - first)), first);
        for (n -= first; n > 0; n -= 8) {
            w.writeBits((int) (value >>> (n - 8)) & 0xff, 8);
        }
    }
}
