/*
 * Backs a store with one file opened through FileConnection: select opens the file at a path,
 * creating it if absent, and openInput or openOutput hand out one stream at a time. Every open
 * call first runs closeStore, which closes any stream and the connection, then reopens the
 * connection from the remembered path. A path must therefore have been selected beforehand, and
 * streams handed out earlier become unusable.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File Store implementation.
 */
public final class FileStorage implements StoreBackend {
    /** Path to store file. */
    private String path = null;

    private FileConnection connection = null;

    private long size = 0L;

    private DataInputStream input = null;

    private DataOutputStream output = null;

    public final void select(String path) throws IOException {
    	closeStore();
        this.path = path;
        this.connection = (FileConnection) Connector.open(this.path);
        if (!this.connection.exists()) {
            this.connection.create();
        }
    }

    public final int getSize() throws IOException {
    	// Needs a live connection, which is null after closeStore until the next select or open
    	// call.
    	return (int) this.connection.fileSize();
    }

    public final DataInputStream openInput() throws IOException {
    	closeStore();
        if (this.connection == null) {
            select(this.path);
        }
        this.size = this.connection.fileSize();
        if (this.input == null) {
            this.input = this.connection.openDataInputStream();
        }
        return this.input;
    }

    public final DataOutputStream openOutput(boolean append) throws IOException {
        closeStore();
        if (this.connection == null) {
            select(this.path);
        }
        // Without append the file is deleted and recreated, so writing starts from an empty file.
        if (!append && this.connection.exists()) {
            this.connection.delete();
            this.connection.create();
        }
        this.size = this.connection.fileSize();
        if (this.output == null)
            if (append) {
                // Appending opens the stream at the current file size, so new bytes follow the
                // existing content.
                this.output = new DataOutputStream(this.connection.openOutputStream(this.size));
            } else {
                this.output = new DataOutputStream(this.connection.openOutputStream());
            } 
        return this.output;
    }

    public final void closeStore() {
        IoUtils.closeInput(this.input);
        this.input = null;
        IoUtils.closeOutput(this.output);
        this.output = null;
        IoUtils.closeConnection(this.connection);
        this.connection = null;
    }
}
