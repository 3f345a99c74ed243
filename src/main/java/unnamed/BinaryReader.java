/*
 * Parses a big-endian binary stream of named elements held in a byte array. Each element header is
 * a 4-byte length, where zero marks the end of a group, then a type byte, a zero-terminated ASCII
 * name, and a scalar value or payload. Container names are pushed on groupStack and popped at each
 * end marker. peekElement caches a header so that the next read returns it again. One Element
 * instance is reused, so each read overwrites the previous result. readArray decodes the payload
 * of an array header into a typed Java array.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BinaryReader {
	
	public BinaryReader(byte bytes[]) {
		// The whole array is readable: limit is the inclusive index of the last byte.
		limit = -1;
		element = new Element(this);
		elementType = -1;
		elementLength = -1;
		groupStack = new Vector();
		elementPending = false;
		data = bytes;
		position = 0;
		limit = bytes.length - 1;
	}
	
	public BinaryReader(byte bytes[], int offset, int length) {
		limit = -1;
		element = new Element(this);
		elementType = -1;
		elementLength = -1;
		groupStack = new Vector();
		elementPending = false;
		data = bytes;
		position = offset;
		// limit is inclusive: offset 4 and length 10 give bytes 4 through 13.
		limit = (offset + length) - 1;
	}
	
	public final Element peekElement() {
		readElementHeader(element);
		// The next readElementHeader call returns this cached element instead of parsing again.
		elementPending = true;
		return element;
	}
	
	public final Element readElement() {
		return readElementHeader(element);
	}
	
	public final Element readElementNamed(String name) {
		Element next;
		checkNameAndType(next = readElementHeader(element), name, -1);
		return next;
	}
	
	public final Element readElementOfType(String name, int type) {
		Element next;
		checkNameAndType(next = readElementHeader(element), name, type);
		return next;
	}
	
	public final Element readElementChecked(String name, int type, String expected)
	throws ValidationException {
		if (expected == null)
			throw new NullPointerException();
		Element next;
		checkNameAndType(next = readElementHeader(element), name, type);
		// Type 13 values match case-insensitively; all other types need an exact match.
		if (type == 13 && expected.equalsIgnoreCase(next.getStringValue()))
			return next;
		if (!expected.equals(next.getStringValue())) {
			throw new ValidationException(
					"[ConvBEBReader.readElement]");
		} else {
			return next;
		}
	}
	
	public final String readElementName() {
		return peekElement().name;
	}
	
	final Object readArray(byte arrayType)
	throws IOException, ValidationException {
		// Drops the top group name before decoding. This throws from removeElementAt if the stack
		// is empty.
		popGroup();
		int i = elementLength;
		// Type -1 means the header had no subtype byte, so no payload is checked and the method
		// returns null.
		if (arrayType != -1)
			checkAvailable(i);
		switch (arrayType) {
		case -1:
			return null;

		case 0: // '\0'
			boolean flags[] = new boolean[i];
			for (int l = 0; l < i; l++) {
				// Only a byte equal to 1 becomes true; any other value becomes false.
				boolean flag = readByte() == 1;
				flags[l] = flag;
			}
			
			return flags;

		case 1: // '\001'
		case 2: // '\002'
			if (position + i > limit + 1) {
				throw new IOException(
						"[ConvBEBReader.checkDataSize] unexpected end of file");
			} else {
				byte bytes[] = new byte[i];
				System.arraycopy(data, position, bytes, 0, i);
				position += i;
				return bytes;
			}

		case 3: // '\003'
			int k;
			// Element counts come from integer division, so an odd trailing byte is left unread.
			char chars[] = new char[k = i / 2];
			for (int i1 = 0; i1 < k; i1++)
				chars[i1] = (char) readShort();
			
			return chars;

		case 4: // '\004'
			int j1;
			short shorts[] = new short[j1 = i / 2];
			for (int j2 = 0; j2 < j1; j2++)
				shorts[j2] = readShort();
			
			return shorts;

		case 5: // '\005'
			int k1;
			// Stores each unsigned 16-bit value widened into an int.
			int chars32[] = new int[k1 = i / 2];
			for (int k2 = 0; k2 < k1; k2++)
				chars32[k2] = (char) readShort();
			
			return chars32;

		case 6: // '\006'
			int l1;
			int ints[] = new int[l1 = i / 4];
			for (int l2 = 0; l2 < l1; l2++)
				ints[l2] = readInt();
			
			return ints;

		case 7: // '\007'
			int i2;
			long longs[] = new long[i2 = i / 4];
			for (int i3 = 0; i3 < i2; i3++)
				longs[i3] = (long) readInt() & 0xffffffffL;
			
			return longs;

		case 8: // '\b'
			int j2;
			float floats[] = new float[j2 = i / 4];
			for (int j3 = 0; j3 < j2; j3++)
				floats[j3] = Float.intBitsToFloat(readInt());
			
			return floats;

		case 9: // '\t'
			int k3;
			double doubles[] = new double[k3 = i / 8];
			for (int l3 = 0; l3 < k3; l3++)
				doubles[l3] = Double.longBitsToDouble(readLong());
			
			return doubles;

		case 10: // '\n'
		case 12: // '\f'
		case 13: // '\r'
			// All string types are split on terminators and counted against elementLength.
			return readStrings(0, 0, false);

		case 11: // '\013'
			return readStrings(0, 0, true);
		}
		throw new ValidationException(
				"bad array type - should be primitive");
	}
	
	private Element readElementHeader(Element element1) {
		try {
			// Returns the header cached by peekElement without consuming bytes.
			if (elementPending) {
				elementPending = false;
				return this.element;
			}

			elementType = readInt();
			// A zero length is a group end: its name comes from the innermost open group, and its
			// type is -2.
			if (elementType == 0) {
				byte previousType = this.element.type;
				element1.setType((byte) -2);
				String s;
				if ((s = groupStack.size() != 0 ? (String) groupStack
						.elementAt(groupStack.size() - 1)
						: null) == null) {
					throw new ValidationException(
							"[ConvBEBReader.readElement] bad group end");
				}

				String s1 = s;
				(element1).name = s1;
				popGroup();
				// A type-14 header followed directly by its end marker is rejected.
				if (previousType == 14)
					throw new ValidationException(
							"[ConvBEBReader.readElement] empty structs not allowed");
				return element1;
			}
			element1.setType(readByte());
			String s2 = readString();
			(element1).name = s2;
			// Subtracts the type byte and the name with its terminator from the length. For
			// example, length 10 with name "ab" leaves 10-1-2-1 = 6 payload bytes.
			elementLength = (elementType - 1 - (element1).name.length()) - 1;
			if (Element.isContainerType((element1).type))
				groupStack.addElement((element1).name);
			switch ((element1).type) {
			case 3: // '\003'
			case 5: // '\005'
				// Types 3 and 5 are unsigned 16-bit, and type 4 is signed.
				long l1 = (char) readShort();
				(element1).numberValue = l1;
				break;

			case 4: // '\004'
				long l2 = readShort();
				(element1).numberValue = l2;
				break;

			case 6: // '\006'
			case 7: // '\007'
			case 8: // '\b'
				long l3 = readInt();
				(element1).numberValue = l3;
				break;

			case 9: // '\t'
				long l4 = readLong();
				(element1).numberValue = l4;
				break;

			case 10: // '\n'
			case 12: // '\f'
			case 13: // '\r'
				checkAvailable(elementLength - 1);
				// Drops the terminator byte from the text but advances past the full payload.
				String s4 = new String(data,
						position, elementLength - 1,
						"US-ASCII");
				position += elementLength;
				(element1).stringValue = s4;
				break;

			case 11: // '\013'
				checkAvailable(elementLength - 2);
				// UTF-16 text ends in a two-byte terminator, which is excluded from the string.
				String s5 = new String(data,
						position, elementLength - 2,
						"UTF-16");
				position += elementLength;
				(element1).stringValue = s5;
				break;

			case 16: // '\020'
				byte subtype = -1;
				// The first payload byte is the array's element type, so elementLength then counts
				// only the array data.
				if (elementLength > 0) {
					subtype = readByte();
					elementLength--;
				}
				(element1).arrayType = subtype;
				break;

			case 0: // '\0'
			case 1: // '\001'
				long l = readByte();
				(element1).numberValue = l;
				break;

			case 2: // '\002'
				// Type 2 is an unsigned byte, giving 0 to 255; types 0 and 1 stay signed.
				long l5 = 255 & readByte();
				(element1).numberValue = l5;
				break;

			case -1:
			case -2:
			case 14: // '\016'
			case 15: // '\017'
			default:
				break;
			}
			return element1;
		} catch (Throwable thrown) {
			// Checked exceptions reach callers unwrapped, even though this method declares none.
			throw sneakyThrow(thrown);
		}
	}
	
	private short readShort()
	throws IOException {
		short high = (short) (readByte() << 8);
		// The mask stops the low byte's sign bit from overwriting the high byte.
		short value = (short) (high | 255 & readByte());
		return value;
	}
	
	private int readInt()
	throws IOException {
		short high = readShort();
		int i = high << 16;
		int j = i | 0xffff & readShort();
		return j;
	}
	
	private long readLong()
	throws IOException {
		int i = readInt();
		long l1 = ((long) i) << 32;
		long l = l1 | 0xffffffffL & readInt();
		return l;
	}
	
	private String readString()
	throws IOException {
		int i = position;
		// Throws IOException if no zero byte appears before limit.
		for (; readByte() != 0; )
			;
		return new String(data, i, position - i
				- 1, "US-ASCII");
	}
	
	private String[] readStrings(int index, int bytesRead,
			boolean wide) throws IOException, ValidationException {
		// Recursion counts the bytes consumed, allocates the array once the count reaches
		// elementLength, and fills it while unwinding. For example, "a\0bc\0" with length 5 gives
		// 2 then 5 bytes, and so ["a","bc"].
		if (bytesRead == elementLength)
			return new String[index];
		if (bytesRead > elementLength)
			throw new ValidationException(
					"[ConvBEBReader.readStrings]");
		String value;
		int bytesAfter;
		if (wide) {
			int start = position;
			// scan for a two-byte zero terminator
			while (true) {
				// Bytes are read in pairs: a nonzero first byte skips its partner, and only a 00
				// 00 pair ends the string.
				if (readByte() != 0) {
					position++;
					continue;
				}
				if (readByte() == 0)
					break;
			}
		
			value = new String(data,
					start, (position - start) - 2, "UTF-16");
			// Two bytes per char plus the terminator.
			bytesAfter = bytesRead + (2 * value.length()
					+ 2);
		} else {
			value = readString();
			bytesAfter = bytesRead + (value.length() + 1);
		}
		String strings[];
		(strings = readStrings(index + 1, bytesAfter, wide))[index] = value;
		return strings;
	}
	
	private static void checkNameAndType(Element element,
			String name, int type) {
		try {
			if (name == null)
				throw new NullPointerException();
			// Names compare case-insensitively, and a type of -1 accepts any type.
			if (element.name == null
					|| !element.name.equalsIgnoreCase(name)
					|| type != -1 && element.type != type)
				throw new ValidationException(
						(new StringBuffer())
						.append(
								"[ConvBEBReader.checkNameAndType] '")
								.append(name).append(
										"'[type=").append(type)
										.append("] expected, got '")
										.append(element.name).append(
												"'[type=").append(
														element.type)
														.append("]")
														.toString());
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public final void popGroup() {
		groupStack.removeElementAt(groupStack.size() - 1);
	}
	
	private void checkAvailable(int n)
			throws IOException {
		// Accepts n only if it is between 0 and the count of bytes left before limit.
		if (n < 0 || n > limit + 1 - position)
			throw new IOException(
					"[ConvBEBReader.checkDataSize] unexpected end of file");
	}
	
	private byte readByte()
			throws IOException {
		if (position > limit) {
			throw new IOException(
					"[ConvBEBReader.read] unexpected end of file");
		} else {
			byte bytes[] = data;
			byte result = bytes[position++];
			return result;
		}
	}
	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public final byte data[];
	/**
	 * Index of the next byte to read.
	 */
	public int position;
	private int limit;
	private final Element element;
	/**
	 * Holds the raw length prefix of the last header read.
	 */
	public int elementType;
	/**
	 * Payload bytes left in the current element after its header.
	 */
	public int elementLength;
	private final Vector groupStack;
	private boolean elementPending;
}
