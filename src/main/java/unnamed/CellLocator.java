/*
 * Finds the device's position from its serving cell. locate reads the network, area and cell
 * identifiers and the subscriber identity from system properties. If that cell is not already
 * cached, it asks a positioning server over a socket or SSL stream. The exchange is one or two
 * length-prefixed binary messages, built with BitWriter and decoded with BitReader; the first
 * reply may carry a session part that the second request echoes back. Results go into a
 * fixed-size, most-recent-first array read through current(), and locate is synchronized because
 * pending, the session fields and the receive buffer are shared by its helpers during one call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Helps to retrieve cell location.
 */
public final class CellLocator
{
	// the length (filled in by toByteArray) and the protocol version 1.0.0
	private static final byte [] HEADER_START = new byte [] {0, 0, 1, 0, 0};

	/**
	 * Most recent measure is at index 0; when the array is full, promote drops the last entry.
	 */
	private final RadioMeasure [] bearers;
	private String url;
	/**
	 * Session part copied from the first reply by parseResponse and echoed by writeHeader in the
	 * second request; every locate resets it in its finally block.
	 */
	private byte [] sessionKey = null;
	private int sessionBits = 0;
	/**
	 * Measure being filled during locate: parseResponse writes its position fields and promote
	 * stores it in bearers.
	 */
	private RadioMeasure pending;
	/**
	 * Receive window: buffer holds one read from the stream, and bufferPos and bufferLen mark the
	 * unconsumed slice, so bytes past one message stay for the next receive.
	 */
	private byte [] buffer;
	private int bufferPos;
	private int bufferLen;

	/**
	 * @param capacity number of locations kept
	 * @param url ssl:// or socket:// connect URI
	 */
	public CellLocator(int capacity, String url)
	{
		// Only stream URLs are accepted, because locate casts the opened connection to
		// StreamConnection.
		if (url == null || (!url.startsWith("ssl://") && !url.startsWith("socket://"))) {
			throw new IllegalArgumentException();
		}
		if (capacity < 1) {
			throw new IllegalArgumentException();
		}
		this.url = url;
		this.bearers = new RadioMeasure [capacity];
	}

	/**
	 * Get currently measured location. Should be called after {@link #locate(boolean)}
	 * @return the most recent location, or null if none is known yet
	 */
	public final RadioMeasure current()
	{
		// Null until the first successful locate; after a cache hit, findBearer has already moved
		// that cell here.
		return bearers [0];
	}

	/**
	 * Measure current cell location
	 * @return code of operation:<ul>
	 * 	<li> 1: new location arrived and added to container
	 * 	<li> 0: cell already known, its location was moved to the front
	 * 	<li>-1: measure error (no network or no location provided)</ul>
	 */
	public final synchronized byte locate(boolean fromAir)
	{
		// Order matters: writeBearer reads index 0 and 1 (the first three and the remaining
		// characters of the network ID), 2 the area code and 3 the cell ID, all parsed as decimal
		// numbers.
		String [] tmp =
		{
			System.getProperty("com.nokia.mid.networkID") == null ? null : 
				System.getProperty("com.nokia.mid.networkID").length() < 3 ? 
				null : System.getProperty("com.nokia.mid.networkID").substring(0, 3),
			System.getProperty("com.nokia.mid.networkID") == null ? null :
				System.getProperty("com.nokia.mid.networkID").length() < 4 ?
				null : System.getProperty("com.nokia.mid.networkID").substring(3),
			System.getProperty("com.nokia.mid.lac"),
			System.getProperty("Cell-ID"),
		};
		// Any missing or empty part makes the whole set unusable; for example, a two-character
		// network ID gives null at index 0 and locate returns -1.
		for (int i = 0; i < tmp.length; i++)
		{
			if (tmp [i] == null || tmp [i].length() == 0)
			{
				tmp = null;
				break;
			}
		}
		String [] cellNames = tmp;
		if (cellNames == null) {
			return -1;
		}
		// On a hit the cell is moved to the front and no request is made.
		RadioMeasure measure = findBearer (cellNames);
		if (measure != null) {
			return 0;
		}
		pending = new RadioMeasure ();
		pending.cellNames = cellNames;

		int dataBearer;
		String prop = System.getProperty("com.nokia.midp.impl.isa.network.databearer");
		// 1 selects the layout with area code and 16-bit cell, and 2 the layout with a 28-bit cell
		// and no area code; 0 makes writeBearer throw, which the catch below turns into -1.
		if ("".equals (prop) || "GPRS".equals (prop) || "EGPRS".equals (prop))
		{
			dataBearer = 1;
		}
		else if ("UMTS".equals (prop) || "".equals (prop))
		{
			dataBearer = 2;
		}
		else
		{
			dataBearer = 0;
		}

		byte [] IMSI;
		prop = System.getProperty("com.nokia.mid.imsi");
		if (prop == null || prop.length() == 0)
		{
			IMSI = null;
		}
		else
		{
			// digits packed two per byte, an odd last digit padded with 0xf
			IMSI = new byte [8];
			int bytePos = 0;
			int len;
			// Example: "12345" packs into 0x12, 0x34, 0x5F; the bytes after the digits stay zero,
			// and all eight bytes go into the header.
			for (int i = 0, end = len = prop.length(); i < end; i += 2)
			{
				int d = Character.digit (prop.charAt (i), 10);
				int high;
				if (i >= len - 1)
				{
					high = 0xf;
				}
				else
				{
					high = Character.digit (prop.charAt (i + 1), 10);
				}
				IMSI [bytePos++] = (byte) (d << 4 | high);
			}
		}
		// Without a subscriber identity no request is sent.
		if (IMSI == null) {
			return -1;
		}

		StreamConnection sc = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			sc = (StreamConnection) Connector.open (url);
			in = sc.openInputStream ();
			out = sc.openOutputStream ();
			// A fresh 64-byte buffer for this exchange; the finally block drops it again.
			buffer = new byte [64];
			bufferLen = 0;
			bufferPos = 0;
			BitWriter req;

			req = new BitWriter ();
			// First request uses component type 1 and no session key, since the previous call's
			// finally block cleared it.
			writeHeader (IMSI, 1, 40000, req, sessionKey, sessionBits);
			// extension and presence bits, SET capabilities (no preferred method), location id extension
			req.writeBytesBits (new byte [] {0, 0x10, 0}, 18);
			writeBearer ((byte) dataBearer, req);
			req.writeBits (1, 3);
			byte [] request = req.toByteArray (true);
			send (request, out);

			byte [] response;
			// End of stream, or a first read shorter than two bytes, means no reply.
			if ((response = receive (in)) == null) {
				pending = null;
				return -1;
			}
			// Type 5 ends the exchange after one round trip; a position is stored only if that
			// reply carried one.
			if (parseResponse (new BitReader (response)) == 5) {
				if (pending.hasPosition ()) {
					return promote (true);
				}
				pending = null;
				return -1;
			}

			req = new BitWriter ();
			// Second request carries the session part captured from the first reply, so
			// writeHeader writes sessionType 3.
			writeHeader (IMSI, 3, 40000, req, sessionKey, sessionBits);
			req.writeBytesBits (new byte [] {0, 0x02, 0}, 23);
			writeBearer ((byte) dataBearer, req);
			req.writeBits (1, 3);
			if ((request = req.toByteArray (true)) == null) {
				pending = null;
				return -1;
			}
			send (request, out);
			response = receive (in);
			parseResponse (new BitReader (response));
			if (pending.hasPosition ()) {
				return promote (true);
			}
			pending = null;
			return -1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (in != null) {
				try {
					in.close ();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close ();
				} catch (IOException e) {
				}
			}
			if (sc != null) {
				try {
					sc.close ();
				} catch (IOException e) {
				}
			}
			// Reset on every outcome, so the next locate starts with no session and a new buffer.
			buffer = null;
			sessionKey = null;
			sessionBits = 0;
		}
	}

	/**
	 * Stores the pending measure at the front of the container.
	 * @param isMature if false, a measure whose cell is already known is not stored again
	 * @return 1 if the pending measure was stored, else 0
	 */
	private final byte promote(boolean isMature)
	{
		// With isMature false, a cell already in the array (which findBearer moves to the front)
		// is not inserted a second time.
		int additional = isMature ? 0 : 1;
		RadioMeasure bearerToPromote = pending;
		if (additional != 0) {
			RadioMeasure foundBearer = findBearer (bearerToPromote.cellNames);
			if (foundBearer != null) {
				bearerToPromote = null;
			}
		}
		if (bearerToPromote != null) {
			int len = bearers.length;
			// Shifts entries one slot toward the end, dropping the last, then puts the measure at
			// index 0: with capacity 3, [A,B,C] becomes [P,A,B].
			while (len-- > 0) {
				if (len == 0) {
					bearers [len] = bearerToPromote;
					break;
				}
				bearers [len] = bearers [len - 1];
			}
		}
		additional = bearerToPromote != null ? 1 : 0;
		pending = null;
		return (byte) additional;
	}

	private final void writeBearer(byte dataBearer, BitWriter req)
	{
		RadioMeasure td = pending;
		// toBytes left-aligns each number in the given bit width, and writeBytesBits is given that
		// same width.
		byte [] mcc = toBytes (td.cellNames [0], 10);
		byte [] mnc = toBytes (td.cellNames [1], 10);
		byte [] lac = toBytes (td.cellNames [2], 16);
		switch (dataBearer)
		{
			case 1:
				byte [] cellId = toBytes (td.cellNames [3], 16);
				// Six zero bits select the first layout: a 10-bit country part, a 10-bit network
				// part, a 16-bit area and a 16-bit cell.
				req.writeBits (0, 3 + 3);

				req.writeBytesBits (mcc, 10);
				req.writeBytesBits (mnc, 10);
				req.writeBytesBits (lac, 16);
				req.writeBytesBits (cellId, 16);
				break;
			case 2:
				cellId = toBytes (td.cellNames [3], 28);
				// The value 16 in seven bits selects the second layout, which has no area code and
				// a 28-bit cell.
				req.writeBits (16, 3 + 4);

				req.writeBytesBits (mcc, 10);
				req.writeBytesBits (mnc, 10);
				req.writeBytesBits (cellId, 28);
				break;
			default:
				throw new IllegalStateException("Unsupported data bearer");
		}
	}

	private final int parseResponse(BitReader reader)
	{
		int pos;

		// Skips the two length bytes and three version bytes that also open each request.
		reader.skipBits (40);
		// Two presence bits, matching the sessionType written by writeHeader: 2 flags the client
		// part and 1 the server part.
		pos = reader.readBits (2);

		if ((pos & 0x2) > 0)
		{
			// Client part: 16 bits, a clear bit, the 3-bit value 3 and the 64-bit identity, the
			// same layout writeHeader writes after its sessionType.
			reader.skipBits (16);
			expectClear (reader);
			if (3 != reader.readBits (3))
			{
				throw new IllegalArgumentException();
			}
			reader.skipBits (64);
		}

		if ((pos & 0x1) > 0)
		{
			// The server part is copied whole from this mark, so it can be echoed in the next
			// request.
			reader.mark ();
			reader.skipBits (32);

			expectClear (reader);
			if (reader.readBoolean ()) {
				// Either an 8-bit count of 6-bit units (a count of 3 skips 24 bits) or a 16-byte
				// or 4-byte field.
				reader.skipBits ((reader.readBits (8) + 1) * 6);
			} else {
				reader.skipBits ((reader.readBoolean () ? 16 : 4) << 3);
			}
			sessionBits = reader.bitsRemaining ();
			// Rounded up to whole bytes; for example, 75 bits need 10 bytes.
			int len = sessionBits / 8;
			if (sessionBits % 8 > 0) {
				len++;
			}
			reader.reset ();
			sessionKey = new byte [len];
			reader.readBytes (sessionKey, sessionBits);
		}

		reader.readBits (1);
		int type;
		// Three-bit message type; only type 5 is decoded further, and any type is returned to
		// locate.
		if ((type = reader.readBits (3)) == 5)
		{
			expectClear (reader);
			pos = reader.readBits (3);

			if ((pos & 4) > 0)
			{
				expectClear (reader);
				reader.skipBits (1);
				// Read and discarded: a length byte followed by that many 7-bit characters.
				readString (reader);

				expectClear (reader);
				int fields = reader.readBits (3);
				boolean southern = reader.readBoolean ();

				long lat = reader.readLong (23);
				// Longitude is sent with an offset of 2^23, so raw 12582912 becomes 4194304, which
				// scales to 90.0 degrees.
				long lon = reader.readLong (24) + -8388608L;
				if ((fields & 4) > 0)
				{
					pending.uncertainty = reader.readBits (7);
					reader.readBits (7);
					reader.readBits (8);
				}

				if ((fields & 2) > 0)
				{
					pending.confidence = reader.readBits (7);
				}

				if ((fields & 1) > 0)
				{
					reader.skipBits (1);
					pending.altitudeDirection = reader.readBoolean () ? 1 : 0;
					pending.altitude = (int) reader.readLong (15);
					pending.altitudeUncertainty = reader.readBits (7);
				}

				// Latitude is a 23-bit magnitude with a separate hemisphere flag: raw 4194304
				// gives 45.0, negated when the flag is set.
				if (southern) {
					lat = -lat;
				}
				// latitude is scaled by 2^23 over 90 degrees, longitude by 2^24 over 360 degrees
				pending.latitude = (double) (90L * lat) / 8388608;
				pending.longitude = (double) (360L * lon) / 16777216;
			}
			if ((pos & 2) > 0)
			{
				expectClear (reader);
				reader.skipBits (5);
			}
		}
		return type;
	}

	private static final String readString(BitReader reader) {
		int len = reader.readBits (8);
		StringBuffer sb = new StringBuffer (len);
		while (len-- > 0)
		{
			sb.append ((char) reader.readBits (6 + 1));
		}
		return sb.toString ();
	}

	/**
	 * @param IMSI packed IMSI digits
	 * @param componentType written as the last three bits
	 * @param cmdNum written as two bytes
	 */
	private static final void writeHeader(byte [] IMSI, int componentType, int cmdNum,
			BitWriter req, byte [] sessionKey, int sessionBits)
	{
		req.writeBytes (HEADER_START);
		int sessionType = 2;
		if (sessionKey != null) {
			sessionType = 3;
		}
		req.writeBits (sessionType, 2);
		// Big-endian 16 bits: 40000 is written as 0x9C, then 0x40.
		req.writeByte ((cmdNum >> 8) & 0xff);
		req.writeByte (cmdNum & 0xff);
		req.writeBits (0, 1);
		req.writeBits (3, 3);
		req.writeBytes (IMSI);

		// The session part is appended bit for bit, as parseResponse captured it.
		if (sessionKey != null) {
			req.writeBytesBits (sessionKey, sessionBits);
		}

		req.writeBits (0, 1);
		req.writeBits (componentType, 3);
	}

	private static final byte [] toBytes(String str, int bitCount)
	{
		int i = Integer.parseInt (str, 10);
		// Bytes needed for bitCount bits; for example, 28 bits need 4.
		int len = bitCount / 8 + (bitCount % 8 > 0 ? 1 : 0);
		byte [] bytes = new byte [len];
		// Left-aligns the value: "244" in 10 bits ends up as 0x3D00 in the top two bytes.
		i = i << (32 - bitCount);
		int p = 24;
		for (int j = 0; j < bytes.length; j++)
		{
			bytes [j] = (byte) (i >> p);
			p -= 8;
		}
		return bytes;
	}

	private static final void expectClear(BitReader reader)
	{
		if (reader.readBoolean ()) {
			throw new IllegalArgumentException();
		}
	}

	private static final void send(byte [] b, OutputStream out)
			throws IOException
	{
		out.write (b);
		out.flush ();
	}

	private final byte [] receive(InputStream in)
			throws IOException
	{
		int size = -1;
		byte [] buf = null;
		int bufOffset = 0;
		for (;;) {
			if (bufferLen <= 0) {
				bufferLen = in.read (buffer);
				bufferPos = 0;
				if (bufferLen == -1) {
					return null;
				}
			}
			if (size == -1) {
				if (bufferLen < 2) {
					return null;
				}
				// The first two bytes hold the big-endian size of the whole message, prefix
				// included, so 0x00 0x2A gives a 42-byte result that still starts with them.
				size = (buffer [0] << 8 & 0xff00) | (buffer [1] & 0xff);
				buf = new byte [size];
			}
			// Copies what is available and reads again until size bytes are in; bytes after the
			// message stay in buffer for the next call.
			int count = Math.min (bufferLen, buf.length - bufOffset);
			System.arraycopy (buffer, bufferPos, buf, bufOffset, count);
			bufOffset += count;
			bufferPos += count;
			bufferLen -= count;
			if ((size -= count) > 0) {
				continue;
			}
			break;
		}
		return buf;
	}

	private RadioMeasure findBearer(String [] cellNames)
	{
		int bearerIndex = -1;
		// First match wins; a hit moves to index 0 and the entries before it shift down one, so
		// [A,B,C] with C found becomes [C,A,B].
		for (int i = 0; i < bearers.length; i++)
		{
			if (bearers [i] != null && bearers [i].sameNames (cellNames))
			{
				bearerIndex = i;
				break;
			}
		}

		if (bearerIndex != -1)
		{
			RadioMeasure result = bearers [bearerIndex];
			for (int i = bearerIndex; i > 0; i--)
			{
				bearers [i] = bearers [i - 1];
			}
			bearers [0] = result;
			return result;
		}

		return null;
	}
}
