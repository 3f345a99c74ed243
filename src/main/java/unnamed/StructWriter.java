/*
 * Serializes named values into an in-memory byte buffer as a flat sequence of records. Each record
 * begins with a 4-byte big-endian length that covers the type byte, the NUL-terminated name and
 * the payload, followed by those three parts in that order. Named structs and lists open with a
 * payload-free record and close with a zero length word. A Vector of Byte codes tracks open
 * containers, so each end call must match the kind most recently opened, and lastType lets endList
 * reject a list with nothing written inside it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

// Binary structure writer helper
public final class StructWriter
{
    //--------------------------------------------------------------------------
    // PRIVATE INSTANCE DATA
    //--------------------------------------------------------------------------

    private Vector openStructs=new Vector();
    private Vector structTypes=new Vector();
    /**
     * Type code of the most recent record header: -1 before any record, 14 just after beginList,
     * and -2 after endList.
     */
    private byte lastType=-1;

    //--------------------------------------------------------------------------
    // PUBLIC INSTANCE INTERFACE
    //--------------------------------------------------------------------------

    public ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    public StructWriter()
    {
    }

    public final byte[] toByteArray()
    {
        return buffer.toByteArray();
    }

    public final void beginNamedStruct(String name)
    {
        checkStructType((byte)15);
        // Calculate name length
        int nLen=name.length()+1; // Name, ending \0
        // Example: beginNamedStruct("values") writes the length 8 (1 type byte, 6 name characters
        // and a NUL), then 15, then "values" and a NUL.
        writeInt(1+nLen); // Type char, name
        // Header
        writeByte(15);
        writeCString(name);
        // Push structure details
        pushType((byte)15);
    }

    public final void endNamedStruct()
    {
        popType((byte)15);
        // popType runs first, so a mismatched end throws before the zero length word is written.
        writeInt(0);
    }

    public final void beginList(String name)
    {
        checkStructType((byte)14);
        // Lists push -1 rather than 14, so only endList, which pops -1, can close them.
        pushType((byte)-1);
        int nLen=name.length()+1; // Name, ending \0
        writeInt(1+nLen); // Type char, name
        writeByte(14);
        writeCString(name);
        // Records 14 so endList can tell whether any element header was written since.
        lastType=14;
    }

    public final void endList()
    {
        // Pop the type
        popType((byte)-1);
        // End
        writeInt(0);
        // Empty struct check
        byte oldLastType=lastType;
        // writeHeaderWithSize updates lastType for every element, so a list with at least one
        // element passes this check.
        lastType=-2;
        if (oldLastType==14)
        {
            throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");
        }
    }

    //--------------------------------------------------------------------------
    // PUBLIC INSTANCE INTERFACE: HIGH LEVEL WRITE HELPERS
    //--------------------------------------------------------------------------

    public final void writeBool(String name,boolean value)
    {
        // Write type and size
        writeHeader((byte)0,name);
        // Write the content
        buffer.write(value?1:0);
    }

    public final void writeNamedByte(String name,int value)
    {
        // Write type and size
        writeHeader((byte)2,name);
        // Write the content
        writeByte(value);
    }

    public final void writeBytes(String name,byte[] value)
    {
        // Write type and size
        if (value==null)
        {
            // A null array is treated as an empty one.
            value=new byte[0];
        }
        int sz=value.length;
        // A non-empty array gets an extra leading byte 2, counted in the size. Example: 3 data
        // bytes give size 4 and 4 bytes after the name. An empty array gets size 0 and no prefix.
        if (sz>0)
        {
            writeHeaderWithSize((byte)16,name,1+sz);
            writeByte(2);
        }
        else
        {
            writeHeaderWithSize((byte)16,name,sz);
        }
        // Write the content
        for (int x=0;x<value.length;x++)
        {
            buffer.write(value[x]);
        }
    }

    public final void writeShort(String name,short value)
    {
        // Write type and size
        writeHeader((byte)4,name);
        // Write the content
        writeChar((char)value);
    }

    public final void writeUShort(String name,int value)
    {
        // Write type and size
        writeHeader((byte)5,name);
        // Write the content
        if (value<0 || value>65535)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeUShort] ushort value out of bounds");
        }
        writeChar((char)value);
    }

    public final void writeUInt(String name,int value)
    {
        // Write header
        writeHeader((byte)6,name);
        // Write the content
        writeInt(value);
    }

    public final void writeULong(String name,long value)
    {
        // Write header
        writeHeader((byte)7,name);
        // Write the content
        if (value<0 || value>0xffffffffL)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeULong] ulong value out of bounds");
        }
        // Accepts 0 to 4294967295; the cast keeps the low 32 bits, so 0xffffffffL is written as ff
        // ff ff ff.
        writeInt((int)value);
    }

    public final void writeString(String name,String value)
    {
        if (value==null)
        {
            // A null string is written as an empty one, with size 1 for the terminator alone.
            value=new String();
        }
        // Write type and size
        writeHeaderWithSize((byte)10,name,value.length()+1);
        // Write the content
        writeCString(value);
    }

    /**
     * The payload is two bytes per character plus a two-byte terminator. Example: "ab" gives size
     * 6.
     */
    public final void writeUtf16String(String name,String value)
    {
        if (value==null)
        {
            value=new String();
        }
        // Write type and size
        writeHeaderWithSize((byte)11,name,(value.length()<<1)+2);
        // Write the content
        writeUtf16(value);
    }

    public final void putString(String name,String value)
    {
        writeUtf16String(name,value);
    }

    public final void putBoolean(String name,boolean value)
    {
        writeBool(name,value);
    }

    /**
     * Same layout as writeString, differing only in type code 12; writeTypedString below uses 13.
     */
    public final void writeUrlString(String name,String value)
    {
        if (value==null)
        {
            value=new String();
        }
        // Write type and size
        writeHeaderWithSize((byte)12,name,value.length()+1);
        // Write the content
        writeCString(value);
    }

    public final void writeTypedString(String name,String value)
    {
        if (value==null)
        {
            value=new String();
        }
        // Write type and size
        writeHeaderWithSize((byte)13,name,value.length()+1);
        // Write the content
        writeCString(value);
    }

    //--------------------------------------------------------------------------
    // INSTANCE LOW LEVEL WRITE HELPERS
    //--------------------------------------------------------------------------

    public void writeByte(int value)
    {
        // Only 0 to 255 is accepted, so writeNamedByte(name, -1) throws IllegalArgumentException.
        if (value<0 || value>255)
        {
            throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
        }
        // Writes one unsigned byte; 255 is stored as 0xff.
        buffer.write((byte)(value&0xff));
    }
    private void writeChar(char value)
    {
        // Big-endian: high byte first.
        buffer.write((byte)((value>>8)&0xff));
        buffer.write((byte)(value&0xff));
    }

    public void writeInt(int value)
    {
        buffer.write((byte)((value>>24)&0xff));
        buffer.write((byte)((value>>16)&0xff));
        buffer.write((byte)((value>>8)&0xff));
        buffer.write((byte)(value&0xff));
    }

    public void writeCString(String value)
    {
        for (int x=0;x<value.length();x++)
        {
            // Each char is cast to a byte, keeping only its low 8 bits, so the byte count equals
            // name.length(), which the header length relies on.
            buffer.write((byte)value.charAt(x));
        }
        // Null terminate
        buffer.write(0);
    }

    private void writeUtf16(String value)
    {
        for (int x=0;x<value.length();x++)
        {
            writeChar(value.charAt(x));
        }
        // Null terminate
        writeChar('\0');
    }

    private final void writeHeader(byte type,String name)
    {
        int len=0;
        // Payload size comes from the type code: 0 to 2 take one byte, 3 to 5 two, 6 to 8 four, 9
        // eight, and other codes 0. Example: writeBool("on", true) writes 00 00 00 05, 00, 'o' 'n'
        // 00, 01.
        switch (type)
        {
            case 0:
            case 1:
            case 2:
                len=1;
                break;
            case 3:
            case 4:
            case 5:
                len=2;
                break;
            case 6:
            case 7:
            case 8:
                len=4;
                break;
            case 9:
                len=8;
                break;
            default:
                break;
        }
        writeHeaderWithSize(type,name,len);
    }

    private final void writeHeaderWithSize(byte type,String name,int len)
    {
        // lastType is set before the nesting check, so it changes even if the check throws.
        lastType=type;
        // Nesting check
        checkStructType(type);
        // Calculate name length
        int nLen=name.length()+1;  // Name, ending \0
        writeInt(1+nLen+len);
        writeByte(type);
        writeCString(name);
    }

    public final void checkStructType(byte type)
    {
        // Passes when no container type is reported (-1) or when the reported type equals the
        // given one; otherwise it throws IllegalStateException.
        if (peekType()==-1 || type==peekType())
        {
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * openStructs is used as a stack, with the top at the end of the Vector; beginNamedStruct
     * pushes 15 and beginList pushes -1.
     */
    public void pushType(byte type)
    {
        openStructs.addElement(new Byte(type));
    }

    public void popType(byte type)
    {
        int sz=openStructs.size();
        // An empty stack or a top that does not match throws IllegalStateException and leaves the
        // stack unchanged.
        if (sz==0 || ((Byte)openStructs.elementAt(sz-1)).byteValue()!=type)
        {
            throw new IllegalStateException();
        }
        openStructs.removeElementAt(sz-1);
    }

    private final byte peekType()
    {
        // Returns -1 when the size is 0, which checkStructType treats as "no open container".
        int sz=structTypes.size();
        if (sz==0)
        {
            return -1;
        }
        else
        {
            return ((Byte)openStructs.elementAt(sz-1)).byteValue();
        }
    }
}
