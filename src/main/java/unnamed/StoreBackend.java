/*
 * Single-cursor storage: select chooses the file that later size, open and close calls act on, and
 * appending depends on the flag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Record store abstraction
 */
public interface StoreBackend {
	void select(final String path) throws IOException;

	int getSize() throws IOException;

	DataInputStream openInput() throws IOException;

	DataOutputStream openOutput(final boolean append) throws IOException;

	void closeStore();
}
