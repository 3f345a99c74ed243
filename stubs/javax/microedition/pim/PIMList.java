/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMList: the phone's contact list, read from the
 * file that PIM names.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	boolean isSupportedField(int field);

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
