/*
 * Command with a numeric code kept beside it; labels come from LocalStrings lookups by index or
 * from a plain string.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Command carrying a numeric code.
 */
public class MenuCommand extends Command {

	/**
	 * Set by every constructor and readable within the package.
	 */
	short code; 
	public MenuCommand(short code,
			short shortLabel, short longLabel,
			int type,
			int priority) {
		super(LocalStrings.getLocalized(shortLabel), LocalStrings.getLocalized(longLabel), type, priority);
		this.code = code;
	}

	public MenuCommand(short code, short labelIdx, int type, int priority) {
		super(LocalStrings.getLocalized(labelIdx), type, priority);
		this.code = code;
	}

	public MenuCommand(short code, String label, int type, int priority) {
		super(label, type, priority);
		this.code = code;
	}

}
