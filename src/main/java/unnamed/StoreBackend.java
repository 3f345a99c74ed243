package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Record store abstraction
 */
public interface StoreBackend {
	void select(final String path);

	int getSize();

	DataInputStream openInput();

	DataOutputStream openOutput(final boolean append);

	void closeStore();
}
