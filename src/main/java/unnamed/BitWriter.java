/*
 * Packs values of up to 8 bits each into bytes, most significant bit first. writeBits fills
 * currentByte from its high end and bitCount tracks how many bits it holds. Each completed byte
 * moves to the internal stream. The byte-array writers pass writeBits one byte at a time, and
 * toByteArray pads any partial byte with zero bits.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class BitWriter
{
    /**
     * BIT_MASKS[n] keeps the low n bits, so a bit count must lie in 0..8.
     */
    private static final int BIT_MASKS[] = {
        0, 1, 3, 7, 15, 31, 63, 127, 255
    }; 
    private ByteArrayOutputStream buffer;
    private int currentByte;
    private int bitCount;
    
    public BitWriter()
    {
        buffer = new ByteArrayOutputStream();
    }

    public final void writeByte(int i)
    {
        writeBits(i, 8);
    }

    /**
     * Keeps the low requestedBitCount bits of i. When they don't fit in the free bits, the high
     * part fills the current byte and the loop runs again for the rest. E.g. with 5 bits held,
     * writing 10110 in 5 bits adds 101, flushes the byte, then starts the next byte with 10.
     */
    public final void writeBits(int i, int requestedBitCount)
    {
        int bitCountFixed = requestedBitCount;
        do
        {
            int value = i & BIT_MASKS[bitCountFixed];
            int freeBits = 8 - bitCount;
            
            if(bitCountFixed == freeBits)
            {
                //append entire bitstring to buffer
                currentByte |= value;
                bitCount += bitCountFixed;
            }
            else if(freeBits > bitCountFixed)
            {
                //append entire bitstring to buffer shifted to the left
                currentByte |= value << (freeBits - bitCountFixed);
                bitCount += bitCountFixed;
            }
            else
            {
                //append the first part of the bitstring; the rest follows in the next pass
                currentByte |= value >>> (bitCountFixed - freeBits);
                bitCount += freeBits;
                // The remainder is stored as a negative count so the loop condition negates it and
                // runs once more. i becomes the masked value, whose low bits are that remainder.
                bitCountFixed = freeBits - bitCountFixed;
                i = value;
            }
            
            //if buffer has 8 bits, dump it into output buffer
            if(bitCount == 8)
            {
                buffer.write(currentByte);
                bitCount = 0;
                currentByte = 0;
            }
            
        } while(bitCountFixed < 0 && (bitCountFixed = -bitCountFixed) != 0);
    }

    /**
     * Writes the first bitCount bits of abyte, taking the high bits of a partial last byte. E.g.
     * 12 bits writes byte 0 whole and the top 4 bits of byte 1, and 0 bits writes nothing.
     */
    public final void writeBytesBits(byte abyte[], int bitCount)
    {
        int endByte = bitCount / 8;
        int residue = bitCount % 8;
        if( residue > 0)
        {
            endByte++;
        }
        else if(residue == 0)
        {
            residue = 8;
        }
        //last byte has only partial 8-bit range
        writeRange(abyte, 0, endByte, 8, residue);
    }

    public final void writeBytes(byte abyte[])
    {
        //last byte has full 8-bit range
        writeRange(abyte, 0, abyte.length, 8, 8);
    }

    /**
     * Writes all bytes but the last in full. A length of 0 puts endIndex below startIndex, so
     * nothing is written.
     */
    private void writeRange(byte abyte[], int startIndex, int length, int bitsPerByte, int lastBytesBitcount)
    {
        int endIndex = (startIndex + length) - 1;
        int i;
        for(i=startIndex; i < endIndex; i++)
        {
            writeBits(abyte[i], 8);
        }
        if(i == endIndex)
        {
            //last byte holds only lastBytesBitcount bits
            writeBits(abyte[endIndex] >>> 8 - lastBytesBitcount, lastBytesBitcount);
        }
    }

    public final byte[] toByteArray()
    {
        return toByteArray(false);
    }

    public final byte[] toByteArray(boolean includeLength)
    {
        //flush buffer to stream
        if(bitCount > 0)
        {
            buffer.write(currentByte & ~BIT_MASKS[8 - bitCount]);
        }
        byte abyte[] = buffer.toByteArray();
        if(includeLength)
        {
            int bufferlength = abyte.length;
            if(bufferlength > 0xffff)
                throw new IllegalStateException();
            // The big-endian total length overwrites the first two output bytes instead of being
            // prepended, and more than 0xffff bytes throws.
            abyte[0] = (byte)(bufferlength >> 8);
            abyte[1] = (byte)(bufferlength);
        }
        return abyte;
    }
}
