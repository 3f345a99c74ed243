/*
 * Stand-in for JSR-75 PIM javax.microedition.pim.PIMItem: one entry of a PIM list.
 */
package javax.microedition.pim;

public interface PIMItem {

	String getString(int field, int index);
}
