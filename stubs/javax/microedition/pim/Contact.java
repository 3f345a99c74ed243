/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.Contact: one of the phone's own contacts, read
 * from the file that PIM names.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NICKNAME = 107;
	int TEL = 115;
	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;

	int getPreferredIndex(int field);

	String[] getStringArray(int field, int index);
}
