package unnamed;

import com.nokia.mid.appl.yukon.Local;
import com.nokia.mid.impl.jms.core.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Various miscellaneous utility methods.
 */
public final class MiscUtil {

	private MiscUtil() {
	}

	private static final boolean testSmsc;
	private static int avatarWidth;
	private static int avatarHeight;
	static {

		try {
			// A missing class or any other error is ignored so class initialization never fails
			// here.
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (Throwable t) {
		}
		try {
			Class.forName("java.security.Signature");
		} catch (Throwable t) {
		}
		try {
			Class.forName("org.xml.sax.helpers.DefaultHandler");
		} catch (Throwable t) {
		}

		// True only for this exact SMSC value; a missing property gives false.
		testSmsc = "+11111111111".equals(System
				.getProperty("wireless.messaging.sms.smsc"));

		try {
			// Read once at class initialization; an IOException leaves both sizes 0.
			Image image = Image.createImage("/default_avatar.png");
			avatarWidth = image.getWidth();
			avatarHeight = image.getHeight();
		} catch (IOException e) {
			avatarWidth = 0;
			avatarHeight = 0;
		}
	}

	public static byte[] sha1(byte[] input) throws DigestException,
			NoSuchAlgorithmException {
		if (input == null) {
			throw new IllegalArgumentException();
		}

		// Output array
		// Prepare for the result
		byte[] output = new byte[20];

		// SHA-1 always yields 20 bytes, which fills output exactly.
		MessageDigest digester = MessageDigest.getInstance("SHA-1");
		digester.update(input, 0, input.length);
		digester.digest(output, 0, output.length);
		return output;
	}

	public static byte[] md5(byte[] input) throws DigestException,
			NoSuchAlgorithmException {
		if (input == null) {
			throw new IllegalArgumentException();
		}

		// Output array
		// Prepare for the result
		byte[] output = new byte[16];

		// MD5 always yields 16 bytes, which fills output exactly.
		MessageDigest digester = MessageDigest.getInstance("MD5");
		digester.update(input, 0, input.length);
		digester.digest(output, 0, output.length);
		return output;
	}

	/**
	 * Base64 encodes byte array.
	 * 
	 * @param in
	 * @return Base64 encoded byte array.
	 */
	public static byte[] base64Encode(byte[] in) {
		int inAmount = in.length;
		// Four symbols per started group of three bytes; 5 bytes give (7 / 3) << 2 = 8.
		int outAmount = (inAmount + 2) / 3 << 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(outAmount);
		// Length covered by whole triples; 5 bytes give 3, leaving 2 for the switch below.
		int maxi = inAmount - (inAmount % 3);
		try {
			byte[] CHARS = new byte[] { 65, 66, 67, 68, 69, 70, 71, 72, 73,
					74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
					89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107,
					108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119,
					120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43,
					47 };
			for (int i = 0; i < maxi; i += 3) {
				int a = in[i] & 0xff;
				int b = in[i + 1] & 0xff;
				int c = in[i + 2] & 0xff;

				out.write(CHARS[a >>> 2 & 0x3f]);

				out.write(CHARS[(a << 4 | b >>> 4) & 0x3f]);

				out.write(CHARS[(b << 2 | c >>> 6) & 0x3f]);

				out.write(CHARS[c & 0x3f]);
			}

			// A remainder of 2 writes three symbols and one 61; a remainder of 1 writes two
			// symbols and two 61s; 0 writes nothing more.
			switch (inAmount - maxi) {
			case 2:
				int a = in[maxi] & 0xff;
				int b = in[(maxi + 1)] & 0xff;

				out.write(CHARS[a >>> 2 & 0x3f]);
				out.write(CHARS[(a << 4 | b >>> 4) & 0x3f]);
				out.write(CHARS[b << 2 & 0x3f]);
				out.write(61);
				break;
			case 1:
				int d = in[maxi] & 0xff;

				out.write(CHARS[d >>> 2 & 0x3f]);
				out.write(CHARS[d << 4 & 0x3f]);
				out.write(61);
				out.write(61);
				break;
			}
			out.close();
			return out.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Base64 encoding according to MIME rules. (76 character lines)
	 */
	public static String base64EncodeMime(final String s, final String encoding) {
		if (s == null) {
			throw new IllegalArgumentException();
		}
		if (s.equals("")) {
			return "";
		}
		byte[] buffer;
		if (encoding == null) {
			// A null encoding falls back to the platform default.
			buffer = s.getBytes();
		} else {
			try {
				buffer = s.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException();
			}
		}
		byte[] enc = base64Encode(buffer);
		String ret = new String(enc);
		StringBuffer sb = new StringBuffer(ret);
		// Starts at 76 and steps 78 because each inserted CRLF adds two chars, so every line keeps
		// 76 symbols; 160 symbols give lines of 76, 76 and 8, with no trailing CRLF.
		for (int i = 76; i < sb.length(); i += 78) {
			sb = sb.insert(i, "\r\n");
		}
		return sb.toString();
	}

	/**
	 * Decodes a base64 stream.
	 * 
	 * @param source
	 *            The stream where to read from. Must be non-null.
	 * @param sink
	 *            The stream where to write to. Must be non-null.
	 */
	private static void decodeBase64Stream(InputStream source, OutputStream sink)
			throws IOException {

		try {

			int sourceBufLen = 512;
			byte[] sourceBuf = new byte[sourceBufLen];
			int sourceIdx = 0;
			byte[] quad = new byte[4];
			int quadIdx = 0;

			// Reads all the data...
			while (true) {

				int sourceLen = source.read(sourceBuf);

				// At end of input, one to three leftover symbols are an error; empty input yields
				// no output.
				if (sourceLen == -1) {
					if (quadIdx != 0) {
						throw new IOException(
								"Byte count in the base64 data incorrect");
					}
					break;
				}
				if (sourceLen > 0) {
					// Filters invalid characters
					do {
						if (quadIdx < 4) {
							byte b;
							// Keeps only byte values 33 to 122. Spaces, CR, LF and bytes of 128
							// and up, which are negative as signed bytes, are skipped without
							// error.
							if ((b = sourceBuf[sourceIdx]) > 32 && b < 123) {
								quad[quadIdx] = sourceBuf[sourceIdx];
								quadIdx++;
							}
							sourceIdx++;
						}
						if (quadIdx == 4) {
							quadIdx = 0;
							// Packs four 6-bit values into 24 bits, e.g. "TWFu" gives 19, 22, 5,
							// 46, which is 0x4D616E, the bytes 77, 97, 110.
							int digitValue = (base64DigitValue(quad[0]) << 18)
									+ (base64DigitValue(quad[1]) << 12)
									+ (base64DigitValue(quad[2]) << 6)
									+ base64DigitValue(quad[3]);
							sink.write(digitValue >> 16 & 0xff);
							// A 61 in the third slot means one output byte, in the fourth slot
							// two. The break abandons the rest of the current chunk, and the outer
							// loop reads the next one.
							if (quad[2] != 61) {
								sink.write(digitValue >> 8 & 0xff);
								if (quad[3] != 61) {
									sink.write(digitValue & 0xff);
								} else {
									break;
								}
							} else {
								break;
							}
						}
					} while (sourceIdx != sourceLen);
					// Resets the counter
					sourceIdx = 0;
				}
			}
		} finally {
			// Both streams are closed even when decoding fails.
			IoUtils.closeInput(source);
			IoUtils.closeOutput(sink);
		}
	}

	/**
	 * Decodes a base64 byte array string.
	 * 
	 * @param encodedBytes
	 *            The byte array to be decoded.
	 */
	public static byte[] decodeBase64(String encodedBytes) {
		// Uses the platform default encoding; malformed input, including a symbol rejected by
		// base64DigitValue, gives null.
		InputStream instream = new ByteArrayInputStream(encodedBytes.getBytes());
		OutputStream outstream = new ByteArrayOutputStream();
		try {
			decodeBase64Stream(instream, outstream);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return ((ByteArrayOutputStream) outstream).toByteArray();

	}

	/*
	 * Converts a Base64 character (represented as either an ASCII code or a
	 * UTF-16 code) to a numeric value
	 * 
	 * @param digit The byte to be converted: must be either 43 (+) or 47 (/) or
	 * in the range 65-90 ('A'..'Z'),97..122 ('a'..'z') or 48-57 ('0'..'9')
	 * 
	 * @return The converted value in the range 0 - 63
	 */
	private static int base64DigitValue(int c) throws IOException {
		int rc;
		if (c >= 65 && c <= 90) {
			rc = c - 65;
		} else if (c >= 97 && c <= 122) {
			rc = c - 71;
		} else if (c >= 48 && c <= 57) {
			rc = c + 4;
		} else if (c == 43) {
			rc = 62;
		} else if (c == 47) {
			rc = 63;
		} else if (c == 61) {
			// Padding counts as zero bits so it adds nothing to the packed value.
			rc = 0;
		} else {
			throw new IOException();
		}
		return rc;
	}

	/**
	 * Truncates and adds "..." to the end of the input String, if necessary.
	 */
	public static String truncateWithEllipsis(String text, int maxWidth,
			Font font) {
		int w = font.stringWidth(text);

		if (w > maxWidth) {
			int dotsLen = font.stringWidth("...");
			// The dots are used only when maxWidth exceeds twice their width; otherwise "" is
			// returned.
			if (dotsLen < maxWidth - dotsLen) {
				int i = 0;
				// Finds the first prefix wider than the room left for the dots, then steps back
				// one; since the whole text is wider than maxWidth, this stops within the text. A
				// first char that is too wide gives just "...".
				do {
					++i;
				} while (font.substringWidth(text, 0, i) <= maxWidth - dotsLen);
				--i;
				StringBuffer sb = new StringBuffer(i + "...".length());
				sb.append(text.substring(0, i));
				sb.append("...");
				return sb.toString();
			} else {
				// even the dots don't have room
				return "";
			}
		}
		return text;
	}

	/**
	 * Converts a byte array to a hex string.
	 */
	public static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length << 1);
		for (int i = 0; i < bytes.length; i++) {
			// Masking avoids sign extension, and single digits are padded; 0x0A gives "0a".
			String hex = Integer.toHexString(bytes[i] & 0xff);
			if (hex.length() < 2) {
				sb.append("0");
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public final static String randomToken() {
		// 20 symbols come from 15 random bytes.
		int tokenLen = 20;
		return randomBase64String(tokenLen, tokenLen);
	}

	/**
	 * Generates a base64 random string.
	 * 
	 * @param minLen
	 *            Minimum length for the base64 string (multiple of 4)
	 * @param maxLen
	 *            Max length for the base64 string (multiple of 4)
	 */
	public final static String randomBase64String(int minLen, int maxLen) {

		if (minLen % 4 != 0 || maxLen % 4 != 0) {
			throw new IllegalArgumentException();
		}

		int len = minLen;
		Random rand = new Random();
		// maxLen below minLen makes the bound non-positive, and nextInt then throws
		// IllegalArgumentException.
		len += rand.nextInt(maxLen - minLen + 1);

		// len is a multiple of 4, so len / 4 * 3 bytes encode to exactly len symbols with no
		// padding; 20 gives 15 bytes.
		byte[] bytes = new byte[(len / 4) * 3];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) rand.nextInt(256);
		}

		return new String(MiscUtil.base64Encode(bytes));
	}

	/**
	 * Insertion sort algorithm for a {@link Vector} of objects using a given
	 * comparator.
	 */
	public final static void sortVector(Vector vector, OrderedComparator comp) {

		Vector a = vector;
		OrderedComparator c = comp;
		int n = vector.size();

		for (int i = 1; i <= n - 1; ++i) {
			Object currentElem = a.elementAt(i);
			int j = i - 1;
			// Strict less-than keeps equal elements in their original order.
			while (j >= 0 && c.compare(currentElem, a.elementAt(j)) < 0) {
				a.setElementAt(a.elementAt(j), j + 1);
				--j;
			}
			a.setElementAt(currentElem, j + 1);
		}
	}

	/**
	 * Null safe object equality.
	 */
	public final static boolean objectsEqual(Object obj1, Object obj2) {
		// Two nulls are equal; a null obj1 with a non-null obj2 is not.
		if ((obj1 == null && obj2 == null)
				|| (obj1 != null && obj1.equals(obj2))) {
			return true;
		}
		return false;
	}

	/**
	 * Formats the date part of a time as yyyy-MM-dd in GMT,
	 * for example 2007-11-16.
	 * 
	 * @param time
	 *            the date to be formatted, in Universal Coordinated Time. if
	 *            time is -1 then "-" is returned (can be used for dates not
	 *            set).
	 * @param withMillis
	 *            not used.
	 */
	public final static String formatDate(long time, boolean withMillis) {
		if (time == -1) {
			return "-";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		// Set after setTime, so the instant is kept and the fields below are read in GMT; time 0
		// gives "1970-01-01".
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuffer sb = new StringBuffer(Integer.toString(cal.get(Calendar.YEAR)));
		sb.append('-').append(padNumber(cal.get(Calendar.MONTH) + 1, 2));
		sb.append('-').append(padNumber(cal.get(Calendar.DAY_OF_MONTH), 2));
		return sb.toString();
	}

	/**
	 * Parse a date in the format defined by the RFC-4287 "Atom Syndication
	 * Format" - for example 2007-11-16T07:38:50Z
	 * 
	 * @return the date in milliseconds from 1970 Jan 01 00:00
	 */
	public final static long parseDate(String dateStr) {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
			cal.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(5, 7)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateStr.substring(8, 10)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateStr.substring(11, 13)));
			cal.set(Calendar.MINUTE, Integer.parseInt(dateStr.substring(14, 16)));
			cal.set(Calendar.SECOND, Integer.parseInt(dateStr.substring(17, 19)));
			cal.set(Calendar.MILLISECOND, 0);
			// Milliseconds are read only past 23 chars, as in "...T07:38:50.123Z"; without the
			// trailing Z they are ignored. Positions are fixed, separators are not checked, and
			// any zone suffix is read as GMT.
			if (dateStr.length() > "0000-00-00T00:00:00.000".length()) {
				cal.set(Calendar.MILLISECOND, Integer.parseInt(dateStr.substring(20, 23)));
			}
			return cal.getTime().getTime();
		} catch (NumberFormatException nfe) {
			// Only number errors are converted; a string too short for the fixed positions throws
			// from substring.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Adds prepending zeros to a number to attain a length of two.
	 */
	public final static String padNumber(int number, int length) {
		StringBuffer sb = new StringBuffer(2);
		sb.append(number);
		// Pads to two chars: 7 gives "07", 123 and -5 stay as they are.
		while (sb.length() < 2) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}
	
	/**
	 * Encodes a String, using an xor based symmetric algorithm.
	 * 
	 * <p>The idea of the algorithm is to add 2/3 of "noise" data to the 
	 * raw String data in order to make it less readable.
	 * 
	 * <p>Note that this is not intended as a real encryption
	 * algorithm, just to get rid of ordinary readable text .
	 */
	public final static byte[] encodeWithNoise(String data) {
		
		Random rand = new Random();
		rand.nextInt();
		rand.nextInt();
		
		char[] rawData = data.toCharArray();
		// Layout is one noise char, then per source char two noise chars and one data char at each
		// index divisible by 3; "ab" gives 7 chars, which is 14 bytes.
		char[] encData = new char[1+ (rawData.length * 3)];
		int register = 0;
		int sourceIdx = 0;
		encData[register++] = (char) rand.nextInt();
	
		for(int i = 1; i < encData.length; i++) {
			
			if(i % 3 == 0) {
				// register always equals i here, so encData[i - 1] and encData[1] are already
				// filled. encData[1] is noise written at i = 1, before the first data slot at i =
				// 3, so the decoder can read it back.
				encData[register++] = (char) ((encData[1] ^ (encData[i -1] ^ rawData[sourceIdx++] ^ i ^ (encData.length - i))));
			} else {
				encData[register++] = (char) rand.nextInt();
			}
		}

		// Each char becomes two bytes, high byte first, which decodeWithNoise reverses.
		byte[] out = new byte[encData.length << 1];
		for (int i = 0; i < encData.length; i++) {
			out[i * 2] = (byte) (encData[i] >> 8);
			out[i * 2 + 1] = (byte) encData[i];
		}
		return out;
	}
	
	/**
	 * Decodes a String, using an xor based symmetric algorithm,
	 * that expects to decode data previously encoded by method 
	 * {@link #encodeWithNoise(String)}.
	 */
	public final static String decodeWithNoise(byte[] encData) {
		
		char[] source = new char[ encData.length / 2 ];
		
		for(int i  = 0; i < source.length; i++) {
			source[i] = (char) ((encData[i * 2] << 8) & 0xFF00 | (encData[i * 2 + 1] & 0xFF));
		}
		
		// For 1 + 3n chars this yields n data chars at indexes 3, 6, ..., 3n; an odd trailing byte
		// is dropped by the division above.
		char[] decData = new char[ source.length / 3 ];
		
		int register = 0;
		for(int i = 1; i < source.length; i++) {
			if(i % 3 == 0) {
				// Same XOR terms as the encoder; valid because source.length equals the encoder's
				// encData.length, so the distance-to-end term matches.
				decData[register++] = (char) (source[1]  ^ source[i -1] ^ source[i] ^ i ^ (source.length - i));
			} 
		}
		return new String(decData);
	}
	
	/**
	 * Converts a Hex String to byte array.
	 * 
	 * @param s Hex String to be converted
	 * @return the resulting byte array
	 */
    public final static byte[] hexToBytes(String s) {
        if(s == null || s.length() % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length();) {
            // i moves on before storing, so i / 2 - 1 is the pair's index; "ff" gives -1. A
            // non-hex pair throws NumberFormatException.
            byte value = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
            i += 2;
            bytes[i / 2 - 1] = value;
        }
        return bytes;
    }
	
    /**
     * Verify that the character in a string are in the specified ranges
	 *
	 * @param data String for which to check characters.
	 * @param range The allowed characters, in ascending order. Each entry
	 * is a single allowed character, unless it is followed by a 0: the
	 * sequence <code>n1, 0, n2</code> allows all characters from n1 to n2.
	 *
     * @return true if all the characters in data are allowed, otherwise false.
     */
	public final static boolean matchesCharRanges(String toBeMatchedStr,
                                                  int[] range) {
		return (collectUnmatchedChars(toBeMatchedStr, range) == null);
	}

    /**
	 * Collects all illegal characters from the supplied string.
	 *
	 * @return a character array containing all illegal characters from the string,
	 * appearing in order of occurence in the string.
	 * If no illegal characters where found, null is returned instead. This rule applies
	 * as well for zero length and null parameter strings.
	 */
	public final static char[] collectUnmatchedChars(final String toBeMatchedStr, final int[] range) {
		if (toBeMatchedStr == null) {
			return null;
		}
		int len = range.length;
		// Sized to the input, so duplicates, recorded once, can never overflow it.
		char[] illegals = new char[toBeMatchedStr.length()];
		int illegalCount = 0;

		int strLen = toBeMatchedStr.length();

		for (int i = 0; i < strLen; ++i) {
			char ch = toBeMatchedStr.charAt(i);
			boolean found = false;
			for (int j = 0; j < len; ++j) {
				int low = range[j];
				int high = low;
				// "n1, 0, n2" is read as a range only when n2 exists; a trailing "n, 0" counts as
				// two single chars.
				if (j + 2 < len && range[j+1] == 0) {
					j += 2;
					high = range[j];
				}
				if (ch >= low && ch <= high) {
					found = true;
					break;
				}
				// Relies on ascending order: with {'a', 0, 'z'}, '-' (45) is below 'a' and the
				// scan stops.
				if (ch < low) {
					// already passed the position where the char should be
					break;
				}
			}
			if (!found) {
				// test if char is already in illegals array
				boolean containsChar = false;
				for (int j = 0; j < illegalCount; ++j) {
					if (illegals[j] == ch) {
						containsChar = true;
						break;
					}
				}
				if (!containsChar) {
					illegals[illegalCount++] = ch;
				}
			}
		}

		char[] retArray = null;
		if (illegalCount > 0) {
			retArray = new char[illegalCount];
			System.arraycopy(illegals, 0, retArray, 0, illegalCount);
		}
		return retArray;
	}

	/**
	 * Copies a whole file from source path to target path.
	 * I/O errors are passed on to the caller.
	 * @param fromPath
	 * @param toPath
	 * @return true if the file was copied, false if the target file exists
	 * and overwrite is not set
	 */
	public static boolean copyFile(String fromPath, String toPath, boolean overwrite) throws IOException {
		try {
			FileConnection fromFile = null;
			FileConnection toFile = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				fromFile = (FileConnection) Connector.open(IoUtils.toFileUrl(fromPath), Connector.READ);
				toFile = (FileConnection) Connector.open(IoUtils.toFileUrl(toPath), Connector.READ_WRITE);
				boolean targetExists = toFile.exists();
				// An existing target is left untouched and false is returned; the finally block
				// still closes both connections.
				if (targetExists && !overwrite) {
					return false;
				} else if (targetExists && overwrite) {
					toFile.delete();
				}
				toFile.create();
				in = fromFile.openInputStream();
				out = toFile.openOutputStream();

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
				    out.write(buffer, 0, bytesRead);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (fromFile != null) {
					fromFile.close();
				}
				if (toFile != null) {
					toFile.close();
				}
			}
			return true;
		} catch (IOException e) {
			// Rethrows the same IOException, not a wrapper.
			throw MiscUtil.<RuntimeException>rethrowUnchecked(e);
		}
	}

	/**
	 * Deletes the file at the given path, if it exists. Errors are ignored.
	 * @param pathName
	 */
	public static void deleteFile(String pathName) {
		// Any error is swallowed, and a missing file is a no-op.
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(IoUtils.toFileUrl(pathName), Connector.READ_WRITE);
			if ( fc.exists() ) {
				fc.delete();
			}
		} catch (Exception e) {

		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Check if a file exists.
	 * @param pathName
	 * @return true if the file exists, false if it does not or it could not be checked
	 */
	public static boolean fileExists(String pathName) {
		// Any error reports false.
		FileConnection fc = null;
		boolean exists = false;
		try {
			fc = (FileConnection) Connector.open(IoUtils.toFileUrl(pathName), Connector.READ);
			exists = fc.exists();
		} catch (Exception e) {

		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
		return exists;
	}

	/**
	 * Launches some content.
	 *
	 * @param contentUrl The content URL. Does not have to be a complete URL,
	 * ie, file:/// prefix may be omitted.
	 * @return true if the launch was successful, otherwise false
	 */
	public static boolean launchContent(String contentUrl) {
		if (contentUrl.length() > 8 && "file:///".equals(contentUrl.substring(0, 8))) {
			contentUrl = contentUrl.substring(8);
		}
		try {
			Launcher.handleContent(contentUrl);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	public static boolean isLocalFlagSet() {
		String str = Local.a(294);
		// Only the exact string "1" counts; null gives false.
		return "1".equals(str);
	}

	/**
	 * Sends an SMS.
	 * @param phone Telephone number
	 * @param text Message text
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static void sendSms(final String phone, final String text) {
		if (phone == null || phone.equals("") 
			|| text == null) {
			throw new IllegalArgumentException();
		}
		MessageConnection msgCon = null;
		try {
			String addr = new StringBuffer().append("sms://")
					.append(phone).toString();
			msgCon = (MessageConnection) Connector.open(addr);
			TextMessage msg = (TextMessage) msgCon
					.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			msgCon.send(msg);
		} catch (IOException e) {
			throw MiscUtil.<RuntimeException>rethrowUnchecked(e);
		} finally {
			IoUtils.closeConnection(msgCon);
		}
	}

	public static boolean hasMobileNetworkCode() {
		// Only presence counts; even an empty value gives true.
		String code = System.getProperty("com.nokia.mid.mnc");
		if (code != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the network ID equals the mobile network code.
	 * Always true on a test SMSC when either value is missing.
	 */
	public static boolean isSameNetwork() {
		String homeMnc = System.getProperty("com.nokia.mid.networkID");
		String currentMnc = System.getProperty("com.nokia.mid.mnc");
		// Outside the SMSC matched in the static block, a missing home value always gives false.
		if (testSmsc && (homeMnc == null || currentMnc == null)) {
			return true;
		}
		return homeMnc != null && homeMnc.equals(currentMnc);
	}

	public static int getAvatarWidth() {
		return avatarWidth;
	}

	public static int getAvatarHeight() {
		return avatarHeight;
	}

	/**
	 * Checks if a region of a byte array matches another byte array.
	 *
	 * <p> The range of data to be tested in <code>array1</code> starts
	 * at <code>offset1</code> and runs for <code>length</code> bytes,
	 * and must not exceed array bounds.
	 * The data in <code>array2</code> is always tested from index 0.
	 * Bytes must match exactly in order to return <code>true</code>.
	 *
	 * @param array1 The first array to be tested.
	 * @param array2 The second array to be tested.
	 * @param offset1 The start offset of the data to test on <code>array1</code>.
	 * @param offset2 Not used.
	 * @return true if the byte sequences match, otherwise <code>false</code>.
	 *
	 */
	public final static boolean regionMatches(byte[] array1, byte[] array2, int offset1, int offset2, int length) {
		int endIdx = offset1 + length;
		int idx2 = 0;
		// array2 needs at least length bytes; length 0 always matches.
		for (int i = offset1; i < endIdx; ++i, ++idx2) {
			if (array1[i] != array2[idx2]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if string is not null and has non-whitespace characters.
	 */
	public final static boolean isNotBlank(String str) {
		// trim drops all chars up to ' ', so control chars alone also count as blank.
		if (str == null || str.trim().length() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true is string is null, or has no non-whitespace characters.
	 */
	public final static boolean isBlank(String str) {
		return !isNotBlank(str);
	}

    /**
     * Returns true it char is space, tab, newline or carriage return
     */
    public final static boolean isWhitespace(char c) {
        for (int i = 0; i < whitespaceChars.length; i++) {
            if (whitespaceChars[i] == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigned during class initialization after the static block above, so nothing in that block
     * may call isWhitespace.
     */
    private final static char[] whitespaceChars = {' ', '\t', '\n', '\r'};

    /**
     * Check is the given string is a phone number. 
     */
    public final static boolean isPhoneNumber(String str) {
		// Needs at least three chars, a leading '+' or digit, then digits only; "+12" passes.
		if (str == null || str.length() < 3) {
			return false;
		}
		char c0;
		if ((c0 = str.charAt(0)) != '+' && !Character.isDigit(c0)) {
			return false;
		}
		for (int i = 1; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (!Character.isDigit(ch)) {
				return false;
			}
		}
		return true;
	}

    /**
     * Checks if the supplied string is a URL with a valid host. The host part
     * is checked with {@link RegistrationData#isValidHostname(String)}.
     * @param str URL string to be checked
     * @param assumeHttp True if a now apparat http:// -prefix can be assumed for the
     * supplied str -argument.
     * @return true if the url has a valid looking host, and false otherwise
     * or if str is null.
     */
    public final static boolean isValidHostUrl(String str, boolean assumeHttp) {

		if (str == null) {
			return false;
		}
		int schemeIdx = -1;
		if (!assumeHttp) {
			// Without assumeHttp, the text before the first "://" must be http or https, in any
			// case.
			if ((schemeIdx = str.indexOf("://")) == -1) { // we require scheme specifier
				return false;
			}
			String scheme = str.substring(0, schemeIdx);
			// only http and https are allowed
			if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
				return false;
			}
			str = str.substring(schemeIdx + "://".length());
		}
		int slashIdx = str.indexOf('/');
        int colonIdx = str.indexOf(':');
		int paramIdx = -1;
		// The earlier of '/' and ':' ends the host; "h:8080/x" and "h/a:b" both give "h".
		if (slashIdx > -1 && (colonIdx == -1 || slashIdx < colonIdx)) {
			// priority for a slash
			paramIdx = slashIdx;
		} else if (colonIdx > -1) {
			// fallback on colon
			paramIdx = colonIdx;
		}
		if (paramIdx > -1) {
			str = str.substring(0, paramIdx);
		}
		return RegistrationData.isValidHostname(str);
	}

	public static String generateClientName() {
		String cliName = Long.toString(System.currentTimeMillis());
		// Keeps the last six digits of the clock, so the suffix repeats every 1,000,000 ms.
		cliName = cliName.substring(Math.max(0, cliName.length() - 6));
		cliName = new StringBuffer().append("OviClient_").append(cliName).toString();
		return cliName;
	}
	
	public static boolean isHighSpeedDataBearer()
	{
		String bearer = System.getProperty("com.nokia.midp.impl.isa.network.databearer");
		// Only these two exact values count; a missing property gives false.
		if( ("UMTS".equals(bearer)) || ("HSDPA".equals(bearer)) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Check from system property "com.nokia.mid.impl.isa.network_state"
	 * if call is in progress.
	 *
	 * @return true if a call is currently in progress
	 */
	public static boolean isInCall() {
		String state = System.getProperty("com.nokia.mid.impl.isa.network_state");
		if (state != null && state.equals("incall")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Encode some characters with hash ('#') notation.
	 * @param original String to encode.
	 * @param charsToEncode The special characters to encode.
	 * @param escape Not used; '#' is always the escape character.
	 * @return String with all special characters replaced by hash notation;
	 *         one above 0xFF, which two hex digits cannot hold, stays as it is.
	 */
	public static String escapeWithHash(final String original, 
			final char[] charsToEncode, final char escape) {
		if (original == null) {
			return null;
		}
		String returnStr = original;
		// Each later entry in charsToEncode is also searched in escapes already inserted, so order
		// matters: with {' ', '#'}, "a b" becomes "a#2320b", while {'#', ' '} gives "a#20b".
		for (int i = 0; i < charsToEncode.length; ++i) {
			String encoded = null;
			int pos = 0;
			while ((pos = returnStr.indexOf(charsToEncode[i], pos)) != -1) {
				if (encoded == null) {
					encoded = Integer.toHexString(charsToEncode[i]).toUpperCase();
					if (encoded.length() == 1) {
						encoded = new StringBuffer().append('#').append("0").append(encoded).toString();
					} else if (encoded.length() <= 2) {
						encoded = new StringBuffer().append('#').append(encoded).toString();
					} else {
						// Above 0xFF the hex form has more than two digits, so this leaves the
						// search for this char and every occurrence stays as it is.
						break;
					}
				}
				returnStr = new StringBuffer()
					.append(returnStr.substring(0, pos))
					.append(encoded)
					.append(returnStr.substring(pos + 1)).toString();
				// Skips past the inserted escape so it is not rescanned for the same char; for '3'
				// (0x33) the escape "#33" contains '3' and would otherwise loop forever.
				pos = pos + encoded.length();
			}
		}
		return returnStr;
	}

	/**
	 * Throws the given exception without the compiler requiring it to be declared.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original exception propagates unchanged while the
		// compiler sees no checked exception; callers write "throw rethrowUnchecked(e)" to end the
		// path.
		throw (T) thrown;
	}

}
