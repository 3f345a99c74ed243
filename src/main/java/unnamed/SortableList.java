/*
 * A List screen with one localized entry for each sort mode code, in the order given. sortModes
 * keeps the codes, so a selected index maps back to its mode. Any code other than 1 to 4 stops
 * construction with an IllegalArgumentException.
 */
package unnamed;

import javax.microedition.lcdui.List;

public final class SortableList extends List {
	
	public SortableList(String s, short modes[]) {
		super(s, List.IMPLICIT);
		sortModes = modes;
		short mode;
		for (int i = 0; i < modes.length; i++)
			switch (mode = modes[i]) {
			case 1: // '\001'
				append(LocalStrings.getLocalized(253), null);
				break;
			
			case 2: // '\002'
				append(LocalStrings.getLocalized(251), null);
				break;
			
			case 3: // '\003'
				append(LocalStrings.getLocalized(252), null);
				break;
			
			case 4: // '\004'
				append(LocalStrings.getLocalized(254), null);
				break;
			
			default:
				throw new IllegalArgumentException((new StringBuffer()).append("Invalid sort mode: ").append(mode).toString());
			}
		
		setSelectCommand(new MenuCommand((short) 66, (short) 249, 4, 1));
		addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
	}
	
	/**
	 * Same order as the entries, so index i of the list is mode sortModes[i].
	 */
	public final short sortModes[];
}
