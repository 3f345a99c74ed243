/*
 * Append-only record file with an index. Each write serialises a record onto the main file,
 * appends an (id, offset) pair to name.fd and rewrites the count in name.size. The constructor
 * reads the count and then loads that many index pairs into header. The backend has only one
 * selected path at a time, so each step selects the file it needs, and closeStreams selects the
 * main file again. Reads reach a record by skipping bytes from the start of an input stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class PersistentStore {
    private final String name;
    private final StoreBackend backend;
    private DataOutputStream output;
    private DataInputStream input;
    private int readPosition;
    private boolean markSupported;
    private IndexTable header;

    public PersistentStore(final String name) throws IOException {
        this.output = null;
        this.input = null;
        this.readPosition = 0;
        this.markSupported = false;
        this.header = null;
        this.name = name;
        this.header = new IndexTable();
        this.backend = new FileStorage();
        this.backend.closeStore();
        this.backend.select(sizeKey(this.name));
        final DataInputStream openInput = this.backend.openInput();
        int recordCount = 0;
        // A missing or empty size file counts as zero records, and the index file is then not
        // read.
        if (openInput != null && this.backend.getSize() > 0) {
            recordCount = openInput.readInt();
        }
        this.backend.closeStore();
        if (recordCount > 0) {
            this.backend.select(indexKey(this.name));
            this.header.readFrom(recordCount, this.backend.openInput());
            this.backend.closeStore();
        }
        this.closeStreams();
    }

    private static final String sizeKey(final String s) {
        return new StringBuffer().append(s).append(".size").toString();
    }

    private static final String indexKey(final String s) {
        return new StringBuffer().append(s).append(".fd").toString();
    }

    /**
     * Removes the main, size and index files by name, without needing an open store.
     */
    public static void deleteStore(final String s) {
        MiscUtil.deleteFile(s);
        MiscUtil.deleteFile(sizeKey(s));
        MiscUtil.deleteFile(indexKey(s));
    }

    /**
     * Equals the number of records appended, because each write adds exactly one key.
     */
    public final int getSize() {
        return this.header.keys.count;
    }

    public final IndexTable getHeader() {
        return this.header;
    }

    /**
     * The returned offset is the main file's size before the append. The record is serialised to a
     * buffer first so the main file gets a single write. For example, with a 120-byte file and a
     * 40-byte record, the call returns 120 and the index gets (id, 120); the next write starts at
     * 160. Any failure returns -1.
     */
    public final int writeRecord(final IndexedRecord msg) {
        try {
            this.output = this.backend.openOutput(true);
            final int size = this.backend.getSize();
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            msg.writeState(dataOutputStream);
            dataOutputStream.close();
            this.output.write(byteStream.toByteArray());
            this.backend.select(indexKey(this.name));
            final IndexTable h = this.header;
            final int id = msg.getId();
            h.keys.add(id);
            h.values.add(size);
            if (this.backend != null) {
                final DataOutputStream openOutput = this.backend.openOutput(true);
                openOutput.writeInt(id);
                openOutput.writeInt(size);
                this.backend.closeStore();
            }
            this.backend.select(sizeKey(this.name));
            // Opened without append, so the size file holds only the latest count.
            this.backend.openOutput(false).writeInt(this.getSize());
            this.backend.closeStore();
            this.closeStreams();
            return size;
        } catch (Exception ex) {
            return -1;
        }
    }

    private final void closeStreams() throws IOException {
        this.input = null;
        this.output = null;
        this.backend.select(this.name);
    }

    /**
     * n is a byte offset as returned by writeRecord. Each call opens a fresh input at position 0
     * and then skips forward. A target behind the current position rewinds through the mark, or by
     * reopening, before skipping from the start.
     */
    public final IndexedRecord readRecord(final int n, final IndexedRecord message) throws IOException {
        this.openInput();
        if (n > this.readPosition) {
            skipFully(this.input, n - this.readPosition);
        } else if (n < this.readPosition) {
            boolean b = false;
            if (this.markSupported) {
                try {
                    this.input.reset();
                    b = true;
                } catch (IOException ex) {
                }
            }
            if (!b) {
                try {
                    this.input.close();
                } catch (IOException ex2) {
                }
                this.openInput();
            }
            skipFully(this.input, n);
        }
        final CountingInputStream countingStream = new CountingInputStream(this.input);
        message.readState(new DataInputStream(countingStream));
        // Moves the position past the bytes the record consumed. For example, n = 120 with 40
        // bytes read gives 160.
        this.readPosition = n + countingStream.getCount();
        return message;
    }

    public final void close() {
        this.input = null;
        this.output = null;
        this.backend.closeStore();
    }

    /**
     * Marks the start with an unlimited read limit so that reset can return to offset 0.
     */
    private void openInput() throws IOException {
        this.input = this.backend.openInput();
        this.markSupported = this.input.markSupported();
        if (this.markSupported) {
            this.input.mark(Integer.MAX_VALUE);
        }
        this.readPosition = 0;
    }

    /**
     * Loops because skip may cover fewer bytes than asked. For example, skip(100) may return 64
     * and then 36.
     */
    private static void skipFully(final InputStream stream, int count) throws IOException {
        long skipped;
        for (; count > 0; count = (int) (count - skipped)) {
            // skip gives 0 at the end of the stream: the offset lies past the end of the file
            if ((skipped = stream.skip(count)) <= 0) {
                throw new EOFException();
            }
        }
    }
}
