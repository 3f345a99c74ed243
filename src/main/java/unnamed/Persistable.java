package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines the interface for object state externalization.
 */
public interface Persistable
{
    /**
     * Writes the current object state to the given stream.
     *
     * @param out stream to write the state to.
     * @exception IOException if the stream cannot be written
     */
    public void writeState(DataOutputStream out) throws IOException;

    /**
     * Reads the object state from the given stream.
     *
     * @param out stream to read the state from.
     * @exception IOException if the stream cannot be read from
     */
    public void readState(DataInputStream out) throws IOException;
}
