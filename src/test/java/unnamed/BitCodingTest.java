package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bit-packed encoding of the SUPL messages: what BitWriter packs, BitReader reads back. */
public class BitCodingTest {
    @Test
    public void fieldsThatCrossByteBoundariesReadBackInOrder() {
        BitWriter writer = new BitWriter();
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
}
