/*
 * Holds one decoded value from a typed binary message: a type code, a name, and either a number or
 * a string. Arrays are read lazily from the BinaryReader the element came from. Each typed getter
 * first calls checkType, which throws ValidationException (rethrown unchecked through sneakyThrow)
 * when the stored code differs. Callers must therefore ask for the type the message actually
 * holds. Codes 14, 15 and 16 count as containers, and code -2 is reported by isNull.
 */
package unnamed;

public final class Element {
    /**
     * -1 means no type has been set yet; for arrayType, -1 means the array's element type is not
     * yet known.
     */
    public byte type = (byte) -1;
    public byte arrayType = (byte) -1;
    public String name = null;
    /**
     * One slot serves every numeric type; each getter casts or masks it to its own width.
     */
    long numberValue = 0;
    public String stringValue = null;
    public BinaryReader parser = null;

    public final boolean getBoolean() {
        checkType((byte) 0);

        // Only exactly 1 reads as true; 0, 2 or any other number reads as false.
        if (numberValue == 1)
            return true;

        return false;
    }

    public final int getInt() {
        checkType((byte) 2);

        return (int) numberValue;
    }

    public final short getShort() {
        checkType((byte) 4);

        return (short) numberValue;
    }

    public final int getLength() {
        checkType((byte) 5);

        return (int) numberValue;
    }

    public final int getOffset() {
        checkType((byte) 6);

        return (int) numberValue;
    }

    public final long getUnsignedInt() {
        checkType((byte) 7);

        // Masking keeps the low 32 bits unsigned, so a stored -1 reads as 4294967295.
        return numberValue & 0xffffffffL;
    }

    public final String getString() {
        checkType((byte) 10);

        return stringValue;
    }

    public final String getRawString() {
        checkType((byte) 11);

        return stringValue;
    }

    public final String getUri() {
        checkType((byte) 13);

        return stringValue;
    }

    public final int readInt() {
        // Any code from 1 to 8 passes without a check; outside that range checkType(6) throws,
        // because the type is then never 6.
        if (type < 1 || type > 8)
            checkType((byte) 6);

        return (int) numberValue;
    }

    public final int readUInt() {
        return getOffset();
    }

    public final String readString() {
        // For types 10 to 13 with a non-null value, the string is returned directly. Any other
        // type throws, and so does a null value under a string type other than 11.
        if (getStringValue() == null)
            checkType((byte) 11);

        return stringValue;
    }

    public final boolean readBool() {
        return getBoolean();
    }

    public final boolean readElement() {
        return getBoolean();
    }

    public final boolean isEnd() {
        return isNull();
    }

    public final Object getValue(int arrayType) {
        if (type != 16)
            throw sneakyThrow(new ValidationException("wrong element type - should be array"));
        if (this.arrayType != -1 && this.arrayType != arrayType)
            throw sneakyThrow(new ValidationException("wrong array type: " + arrayType + " expected, got " + this.arrayType));
        // With the element type unknown, the array is still read from the parser so the stream
        // moves past it, but an empty byte array is returned.
        if (this.arrayType == -1) {
            readArray((byte) -1);
            return new byte[0];
        }
        return readArray((byte) arrayType);
    }

    public final boolean isNull() {
        if (type == (byte) -2)
            return true;

        return false;
    }

    Element() {}

    Element(BinaryReader parser) {
        this.parser = parser;
    }

    public final byte getType() { return type; }

    public static boolean isContainerType(byte elementType) {
        if (elementType == 16 || elementType == 15 || elementType == 14)
            return true;
        return false;
    }

    public final String getStringValue() {
        if (type == (byte) 10 || type == (byte) 11 || type == (byte) 12 || type == (byte) 13)
            return stringValue;
        return null;
    }

    public final String getName() { return name; }

    final void setType(byte type) {
        // Resetting arrayType stops a reused element from carrying over the array type of its
        // previous value.
        this.type = type;
        this.arrayType = -1;
    }

    public final void checkType(byte type) {
        if (this.type != type)
            throw sneakyThrow(new ValidationException(
                    (new StringBuffer()).append("[Element.checkType] '").append(name).append("'")
                            .append("[type=").append(type).append("] expected, got ")
                            .append("[type=").append(this.type).append("]").toString()));
    }

    public final Object getArrayElement(int i) {
        if (type != 16)
            throw sneakyThrow(new ValidationException("wrong element type - should be array"));
        else
        if (arrayType == -1)
            return readArray((byte) 2);
        if (2 != arrayType)
            throw sneakyThrow(new ValidationException((new StringBuffer()).append("wrong array type: ").append((byte) 2).append(" expected, got ").append(arrayType).toString()));
        else
            return readArray(arrayType);
    }

    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof Element))
            return false;
        Element element = (Element) obj;
        // A null name matches only another null name; then type, the string (checked only when
        // this side has one) and the number must all agree.
        if (name != null || element.name == null) {
            if (name != null && !name.equals(element.name))
                return false;
            if (type != element.type)
                return false;
            if (stringValue != null && !stringValue.equals(element.stringValue))
                return false;
            return numberValue == element.numberValue;
        } else {
            return false;
        }
    }

    private Object readArray(byte arrayType) {
        try {
            return parser.readArray(arrayType);
        } catch (Exception e) {
            // Checked exceptions from the parser leave here unchecked, so the public getters need
            // no throws clause.
            throw sneakyThrow(e);
        }
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the original exception is thrown as it is;
        // callers write throw sneakyThrow(...) only so the compiler sees that branch end.
        throw (T) thrown;
    }
}
