/*
 * Reads a byte array as bits, most significant bit first, in fields of 1 to 8 bits. readLong and
 * readBytes chain 8-bit reads to get wider fields. seek moves the cursor and reloads the cached
 * byte, and a byte index of -1 marks exhausted data, after which reads return -1. mark and reset
 * save and restore the cursor.
 */
package unnamed;

/**
 * BitReader is a utility class for reading bits from a byte array.
 * 
 */
public final class BitReader {

    /**
     * masks[n - 1] keeps the low n bits, which also clears the sign extension of the cached byte.
     */
    private static final int[] masks = { 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff };

    private byte[] data;

    private int currentByte;

    private int bytePos;

    private int bitPos;

    private int markBytePos;

    private int markBitPos;

    public BitReader(byte[] data) {
	this.data = data;
	seek(0, 0);
	markBytePos = 0;
	markBitPos = 0;
    }

    private final void seek(int pos, int bit) {
	if (pos >= this.data.length) {
	    this.bytePos = -1;
	    return;
	}

	this.bytePos = pos;
	this.bitPos = bit;

	this.currentByte = this.data[this.bytePos];
    }

    public final void mark() {
	this.markBytePos = this.bytePos;
	this.markBitPos = this.bitPos;
    }

    public final void reset() {
	seek(this.markBytePos, this.markBitPos);
    }

    /**
     * Returns the bit distance from the mark to the cursor. With the mark at byte 0 bit 0 and the
     * cursor at byte 2 bit 3, (2 - 0 - 1) << 3 = 8, plus 8 - 0 + 3, gives 19.
     */
    public final int bitsRemaining() {
	int remaining = (bytePos - markBytePos - 1);

	if (remaining != 0) {
	    remaining <<= 3;
	}

	remaining += 8 - markBitPos + bitPos;

	return remaining;
    }

    /**
     * Carries bit overflow into the byte index. With bitPos 5, skipping 13 bits gives byte +1 and
     * bit 10, then byte +2 and bit 2.
     */
    public final void skipBits(int bits) {
	bytePos += bits / 8;
	bitPos += bits % 8;

	bytePos += bitPos / 8;
	bitPos = bitPos % 8;

	seek(bytePos, bitPos);
    }

    public final boolean readBoolean() {
	return (readBits(1) == 1);
    }

    public final long readLong(int bits) {
	int bitsToRead, read;
	long result = 0;

	bitsToRead = 8;
	while (bits > 0) {
	    if (bits < 8) {
		bitsToRead = bits;
	    }
	    result <<= bitsToRead;

	    if ((read = readBits(bitsToRead)) == -1) {
		return -1;
	    }

	    result |= read;
	    bits -= bitsToRead;
	}

	return result;
    }

    public final int readBits(int bits) {
	int result;

	if (bits < 1 || bits > 8) {
	    throw new IllegalArgumentException();
	}
	if (bytePos < 0) {
	    return -1;
	}

	result = 8 - bitPos;

	if (bits == result) {
	    result = currentByte;
	    seek(bytePos + 1, 0);
	} else if (bits < result) {
	    // Drops the bits after the requested ones, and the final mask drops those before them.
	    result = currentByte >>> (result - bits);
	    bitPos += bits;
	} else {
	    // the request spans into the next byte
	    int available = result;
	    // Takes the bits left in this byte as the high part, then reads the rest from the top of
	    // the next byte.
	    result = currentByte & masks[available - 1];
	    result <<= bits - available;
	    seek(bytePos + 1, 0);

	    if (bytePos < 0) {
		return -1;
	    }

	    result |= readBits(bits - available);
	}

	return result & masks[bits - 1];
    }

    public final int readBytes(byte[] buf, int bits) {
	BitWriter writer;
	byte[] ret;

	int remaining = bits;
	int chunk = 8;

	if (bits < 1) {
	    throw new IllegalArgumentException();
	}
	if (this.bytePos < 0) {
	    return -1;
	}

	writer = new BitWriter();
	while (remaining > 0 && this.bytePos != -1) {
	    if (remaining < 8) {
		chunk = remaining;
	    }

	    int thisByte = readBits(chunk);
	    if (thisByte != -1) {
		writer.writeBits(thisByte, chunk);
		remaining -= chunk;
	    }
	}

	ret = writer.toByteArray();

	System.arraycopy(ret, 0, buf, 0, ret.length);

	return (bits - remaining);
    }
}
