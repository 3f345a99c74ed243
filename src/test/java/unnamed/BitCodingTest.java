/*
 * Checks that BitWriter and BitReader agree on bit order, which runs most significant bit first.
 * Fields that cross byte edges read back unchanged, bitsRemaining counts from a mark set inside a
 * byte, and writeBytesBits stores only the bits asked for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bit-packed encoding of the SUPL messages: what BitWriter packs, BitReader reads back. */
public class BitCodingTest {
    @Test
    public void fieldsThatCrossByteBoundariesReadBackInOrder() {
        BitWriter writer = new BitWriter();
        // Bits 101, 1101011, 1 and 11000011 make 19 bits: bytes 0xBA and 0xF8, then three more
        // bits.
        writer.writeBits(5, 3);
        writer.writeBits(0x6B, 7);
        writer.writeBits(1, 1);
        writer.writeByte(0xC3);
        BitReader reader = new BitReader(writer.toByteArray());
        assertEquals(5, reader.readBits(3));
        assertEquals(0x6B, reader.readBits(7));
        assertEquals(true, reader.readBoolean());
        assertEquals(0xC3, reader.readBits(8));
    }

    @Test
    public void bitsReadSinceTheMarkWithinOneByteAreCounted() {
        BitReader reader = new BitReader(new byte[] {(byte) 0xA5, 0x3C});
        reader.readBits(2);
        reader.mark();
        // Mark after 2 of 16 bits; after 3 more reads bitsRemaining gives 3, the bits read since
        // the mark, not the 11 left.
        reader.readBits(3);
        assertEquals(3, reader.bitsRemaining());
    }

    @Test
    public void fieldOfAtMostEightBitsWritesOnlyItsBits() {
        BitWriter writer = new BitWriter();
        // The top three bits of 0xA0 (101) plus a 1 give 1011, left-aligned in one byte as 0xB0.
        writer.writeBytesBits(new byte[] {(byte) 0xA0}, 3);
        writer.writeBits(1, 1);
        assertArrayEquals(new byte[] {(byte) 0xB0}, writer.toByteArray());
    }
}
