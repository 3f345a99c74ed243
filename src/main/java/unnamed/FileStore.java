package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Persistent storage utility methods
 *
 */
public final class FileStore {
    static {
        System.getProperty("file.separator").charAt(0);
    }

    /**
     * Write the int array to store. Appends the data after stream's current offset.
     * 
     * @param value int array to write
     * @param offset not used; writing always starts at index 0
     * @param arrayLen length of the array
     * @param store store to write the array to
     * @return number of written bytes
     * @throws IOException when I/O operation fails
     */
    public static final int writeIntArray(final int[] value, final int offset, int arrayLen, final DataOutputStream store) throws IOException {
        // Layout is a 4-byte count followed by the ints, each written with writeInt. value must
        // hold at least arrayLen elements, or writing stops partway with an exception.
        int i;
        int len;

        store.writeInt(arrayLen);
        for(i = 0, len = arrayLen; i < len; i++) {
            store.writeInt(value[i]);
        }
        // One int for the count plus 4 bytes per element. For example, arrayLen 3 gives 4 + 12 =
        // 16 bytes.
        return 4 + (arrayLen << 2);
    }

    /**
     * Read the int array from store. Reads the data from stream's current offset.
     * 
     * @param store store to read the array from
     * @return int array
     * @throws IOException when I/O operation fails
     */
    public static final int[] readIntArray(final DataInputStream store) throws IOException {
        int len;
        int[] store1;
        // A count of zero reads back as null rather than an empty array, so an empty array written
        // earlier comes back as null.
        if((len = store.readInt()) == 0) {
            return null;
        }
        store1 = new int[len];
        int len2;
        int i;
        for(i = 0, len2 = len; i < len2; i++) {
            store1[i] = store.readInt();
        }
        return store1;
    }

    /**
     * Write the String a store. Appends the data after stream's current offset.
     * 
     * @param value String to write
     * @param store store to write the String to
     * @return number of written bytes
     * @throws IOException
     */
    public static final int writeString(final String value, final DataOutputStream store) throws IOException {
        // A leading boolean marks whether a string follows, so null round-trips as null through
        // readString.
        if(value == null) {
            store.writeBoolean(false);
            return 1;
        }
        store.writeBoolean(true);
        final byte[] utf = value.getBytes("utf-8");
        store.writeUTF(value);
        // 1 flag byte plus the 2-byte length prefix of writeUTF plus the encoded bytes. For
        // example, "ab" gives 1 + 2 + 2 = 5.
        return 3 + utf.length;
    }

    /**
     * Read the String from store. Reads the data from stream's current offset.
     * 
     * @param store store to read the String from
     * @throws IOException
     */
    public static final String readString(final DataInputStream store) throws IOException {
        // Must mirror writeString: the flag first, then the UTF data only when the flag is true.
        final boolean exists = store.readBoolean();
        if(exists) {
            return store.readUTF();
        }
        return null;
    }

    /**
     * Read the vector from store. Reads the data from stream's current offset.
     *
     * @param store store to read the vector from
     * @return Vector read from the store or null if no vector available
     * @throws IOException when I/O errors occur
     */
    private static Vector readVector(final Class type, final DataInputStream store) throws IOException {
        // A count of -1 is the marker writeVector uses for a null vector. Every element is built
        // with type.newInstance(), so type needs a public no-argument constructor and must
        // implement Persistable.
        Vector data;
        Persistable newData;

        int count = store.readInt();
        if(count == -1) {
            return null;
        } else {
            data = new Vector(count);
            try {
                while(count-- > 0) {
                    newData = (Persistable)type.newInstance();
                    newData.readState(store);
                    data.addElement(newData);
                }
            } catch(final IOException e) {
                // I/O errors pass through unchanged. Instantiation and cast failures are wrapped
                // in an IOException that keeps their message.
                throw e;
            } catch(final Exception e) {
                throw new IOException(e.toString());
            }
        }
        return data;
    }

    /**
     * Read a record from the file system
     * @param folder the root directory, or null for the private directory
     * @param dst the vector to put the read Persistable(s) or the byte[] in
     * @param type the class of the Persistables to read; null to read a byte[]
     * @param fileName the name of the File to read
     * @param lastModified not used; the file is always read
     * @return ByteCode object holding the result code
     */
    public static final ByteCode readRecord(final String folder, final Vector dst, final Class type, final String fileName, final Long lastModified) {
        // Passes null as modifiedSince, so code 3 is never returned through this method.
        return readRecordImpl(folder, dst, type, fileName, null);
    }

    /**
     * Result codes: 0 means error, 1 means the file does not exist, 2 means it was read and
     * carries the last-modified time, and 3 means not modified since modifiedSince. The folder is
     * joined to fileName without a separator, so it has to end with one.
     */
    private static final ByteCode readRecordImpl(String folder, final Vector dstVector, final Class vectorType, final String fileName, final Long modifiedSince) {
        DataInputStream dis = null;
        Vector newData;

        ByteCode existsCode = new ByteCode((byte)0, null);

        long lastModified = 0;

        if(folder == null) {
            folder = System.getProperty("fileconn.dir.private");
        }
        String faddress = folder + fileName;

        FileConnection fconn = null;

        try {
            if((fconn = (FileConnection)Connector.open(faddress, Connector.READ)).exists() == false) {
                // the file does not exist
                existsCode = new ByteCode((byte)1, null);
            } else {
                lastModified = fconn.lastModified();
                // The file is skipped unless it is strictly newer than modifiedSince.
                if(modifiedSince != null && new Long(lastModified) <= modifiedSince) {
                    existsCode = new ByteCode((byte)3, modifiedSince);
                } else {

                    // read and return the bytes
                    dis = fconn.openDataInputStream();

                    int bufferSize = 0;
                    if(vectorType == null) {
                        byte[] buffer = null;
                        // The whole file is read into a single buffer sized by fileSize.
                        bufferSize = (int)fconn.fileSize();
                        buffer = new byte[bufferSize];
                        int bytes = 0;
                        int read = bufferSize;
                        // read counts down the bytes still missing, and each read fills the buffer
                        // from the current end. For example, with 100 bytes, a first read of 60
                        // leaves 40 to fetch, starting at offset 60.
                        while((read -= bytes) > 0) {
                            bytes = dis.read(buffer, (bufferSize - read), read);
                        }
                        // The file contents go into dst as one byte[] element.
                        dstVector.addElement(buffer);

                    } else {
                        // read the vector of Persistables
                        newData = FileStore.readVector(vectorType, dis);
                        // Elements are appended after whatever dst already holds. A stored null
                        // vector adds nothing and still ends with code 2.
                        if(newData != null) {
                            for(int i = 0; i < newData.size(); i++) {
                                dstVector.addElement(newData.elementAt(i));
                            }
                        }
                    }

                    // everything went ok
                    existsCode = new ByteCode((byte)2, new Long(lastModified));
                }
            } // end of if else exists

        } catch(final Exception e) {
            // dst gets elements only after a full read, so on any failure it is left unchanged.
            existsCode = new ByteCode((byte)0, null);
        } finally {
            // The stream is closed before its connection. Close errors are ignored so that both
            // closes are always attempted.
            try {
                if(dis != null) dis.close();
            } catch(final Exception e) {}
            try {
                if(fconn != null) fconn.close();
            } catch(final Exception e) {}
        } // end of try catch finally

        return existsCode;
    }

    /**
     * Method that reads a Vector of Persistables from disk
     * @param folder the root directory
     * @param fileName the name of the file to be read
     * @param dst the vector to put the read Persistables in
     * @param type the class of the Persistables
     * @return true if the file was read, false otherwise
     */
    public static final boolean loadVector(final String folder, final String fileName, final Vector dst, final Class type) {
        // True only for code 2. A missing file and a read error both give false.
        if(readRecord(folder, dst, type, fileName, null).code == 2) return true;
        else return false;
    }

    /**
     * Delete a record from the file system
     * @param folder the root directory
     * @param fileName the name of the file to be deleted
     * @return true if success, false otherwise
     */
    public static final boolean deleteRecord(final String folder, final String fileName) {

        // Passes null data, which removes the final file. Success means writeRecord returned a
        // timestamp.
        if(writeRecord(folder, fileName, null, false) != null) return true;
        else return false;
    }

    /**
     * Method that saves a byte[] to disk
     * @param folder the root directory
     * @param address the name of the file to be written
     * @param data the data
     * @return true if success, false otherwise
     */
    public static final boolean saveBytes(final String folder, final String address, final byte[] data) {
        // Goes through the temp-file path: the data is written to a temp file, which is then
        // renamed over the old file.
        if(writeRecord(folder, address, data, false) != null) return true;
        else return false;
    }

    /**
     * Method that saves a Vector to disk.
     * Vector must contain Persistables.
     * @param folder the root directory
     * @param address the name of the file to be written
     * @param data the data
     * @return true if success, false otherwise
     */
    public static final boolean saveVector(final String folder, final String address, final Vector data) {
        // Also uses the temp-file path. Every element must be a Persistable, because writeVector
        // casts each one.
        if(writeRecord(folder, address, data, false) != null) return true;
        else return false;
    }

    /**
     * Method that reads a file
     * @param folder the root directory
     * @param fileName the name of the file to be read
     * @return byte[] if success, an empty array if the file does not exist, else null if an error occured
     */
    public static final byte[] loadBytes(final String folder, final String fileName) {

        // An existing zero-length file also gives an empty array, the same result as a missing
        // file.
        Vector data = new Vector(1);
        ByteCode result = readRecordImpl(folder, data, null, fileName, null);

        if(result.code == 2) return (byte[])data.elementAt(0);
        else if(result.code == 1) return new byte[] { };
        else return null;
    }

    /**
     * Returns the file's last-modified time on success, and null on failure or when fileName is
     * null. With isVector false, the data goes to "<name>.tmp" first. The old file is deleted and
     * the temp file renamed only after writing succeeds, so a failed write leaves the old file in
     * place.
     */
    private static final Long writeRecord(String folder, final String fileName, final Object data, final boolean isVector) {
        DataOutputStream dos = null;
        FileConnection open1 = null;
        FileConnection fconnore = null;
        FileConnection destFile = null;
        FileConnection fconn = null;
        boolean ok = false;
        Long lastModifiedWrapper = null;

        if(fileName == null) {
            return null;
        }
        if(folder == null) {
            folder = System.getProperty("fileconn.dir.private");
        }
        String faddressr = folder + fileName;
        // For example, "contacts" is written as "contacts.tmp".
        String faddressw = faddressr + ".tmp";
        try {
            if(isVector) {
                // write directly to the final file
                destFile = (FileConnection)Connector.open(faddressr, Connector.READ_WRITE);
                // In direct mode a file is created only when there is data to write. Null data
                // deletes an existing file instead.
                if(!destFile.exists() && data != null) {
                    // It's a new file. Create it
                    destFile.create();
                }
                if(destFile.exists()) {
                    if(data == null) {
                        // Delete the object
                        destFile.delete();
                    } else {
                        dos = destFile.openDataOutputStream();
                    }
                }
            } else {
                fconnore = (FileConnection)Connector.open(faddressw, Connector.READ_WRITE);
                if(fconnore.exists()) {
                    // A temp file left from an earlier attempt is removed first, because
                    // FileConnection.create fails if the file already exists.
                    fconnore.delete();
                }
                fconnore.create();

                fconn = fconnore;
                dos = fconn.openDataOutputStream();
            }

            if(data != null) {
                // Data that is neither a Vector nor a byte[] writes nothing.
                if(data instanceof Vector) {
                    FileStore.writeVector((Vector)data, dos);
                } else if(data instanceof byte[]) {
                    dos.write((byte[])data);
                }
            }

            if(isVector) {
                if(data != null) {
                    fconn = destFile;
                }
            } else {
                // remove the existing final file
                open1 = (FileConnection)Connector.open(faddressr, Connector.READ_WRITE);
                // FileConnection.rename fails when the target name exists, so the final file is
                // deleted before the rename.
                if(open1.exists()) {
                    open1.delete();
                }
                open1.close();
                open1 = null;

                if(data != null) {
                    // rename the temp file to the actual file
                    fconnore.rename(fileName);
                }
            }

            // everything went ok
            ok = true;
            // The time comes from the written file when there is one. Otherwise, as in a
            // direct-mode delete, the current clock is used.
            if(fconn != null) {
                lastModifiedWrapper = new Long(fconn.lastModified());
            } else {
                lastModifiedWrapper = new Long(System.currentTimeMillis());
            }

        } catch(final Exception e) {
            // Returns null, and the finally block still closes everything.
            return null;
        } finally {
            try {
                if(dos != null) dos.close();
            } catch(final Exception e) {}
            try {
                if(fconn != null) {
                    // After a failure, the partly written file is deleted so a truncated file is
                    // not left behind.
                    if(ok == false && fconn.isOpen()) {
                        try {
                            fconn.delete();
                        } catch(final IOException ioe) {}
                    }
                    fconn.close();
                }
            } catch(final Exception e) {}
            try {
                if(open1 != null) open1.close();
            } catch(final Exception e) {}
            try {
                if(destFile != null) destFile.close();
            } catch(final Exception e) {}
        } // end of try catch finally
        return lastModifiedWrapper;
    }

    /**
     * Write vector to specified DataOutputStream
     *
     * @param v vector
     * @param dos where to write
     * @throws IOException when I/O errors occur
     */
    private static void writeVector(final Vector v, final DataOutputStream dos) throws IOException {
        // Layout is an int count, then each element's state. A count of -1 stands for a null
        // vector and matches readVector.
        Persistable pers;
        if(v == null) {
            // the vector does not exist
            dos.writeInt(-1);
            return;
        }

        dos.writeInt(v.size());
        for(int i = 0; i < v.size(); i++) {
            pers = (Persistable)v.elementAt(i);
            pers.writeState(dos);
            // Flushes after every element, so elements written before a failure have already
            // reached the stream.
            dos.flush();
        }
    }
}
