/*
 * Keeps MarkableListItem entries in a Vector beside the displayed items, sorts them by one of
 * modes 1 to 5 with an insertion sort driven by each item's getRank, and re-appends them in order.
 * The select and sort commands, and the selection commands, follow the item and selection counts
 * through updateCommands and updateCommandState. Static accessors let item classes read the
 * private fonts, commands and items. Static helpers measure avatar sizes and shorten text to a
 * pixel width.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class SortableForm extends BaseForm {
	/**
	 * Proportional, plain fonts; in MIDP size 0 is medium, 16 is large and 8 is small, so
	 * smallFont here is the large size and largeFont the small one.
	 */
	private static Font mediumFont = Font.getFont(64, 0, 0);
	private static Font smallFont = Font.getFont(64, 0, 16);
	private static Font largeFont = Font.getFont(64, 0, 8);
	private final Font baseFont;
	private Font itemFont;
	private Font labelFont;
	/**
	 * 0 means sorting is disabled, -1 means the order is unknown since the last addItem, and any
	 * other value is the mode last applied.
	 */
	private short sortMode;
	private final short[] sortModes;
	private boolean sortDescending;
	private boolean selectable;
	/**
	 * Every added item in current sort order, including items added without being appended to the
	 * form.
	 */
	private final Vector items;
	protected int selectedCount;
	/**
	 * Counts only items whose fixed flag is false; updateCommandState compares it with
	 * selectedCount.
	 */
	private int itemCount;
	private final boolean commandsEnabled;
	private MarkableListItem selectedListItem;
	private final Command firstCommand;
	private final Command secondCommand;
	private final Command thirdCommand;
	private final Command fourthCommand;
	private Command sortCommand;
	private Command selectCommand;
	private static int defaultAvatarWidth = -1;
	private static int defaultAvatarHeight = -1;
	EventQueue thumbnails;
	private short backCode = -1;
	private short openCode = -1;

	/**
	 * A null sortModes disables sorting, an empty array or any value outside 1 to 5 throws, and
	 * the sort command exists only when more than one mode is offered. sortMode starts at -1, so
	 * the first sortBy picks that mode's default direction.
	 */
	public SortableForm(short titleId, boolean commandsEnabled, short[] sortModes, boolean withSelectCommand, boolean selectable) {
		super(LocalStrings.getLocalized(titleId));
		this.baseFont = SortableForm.mediumFont;
		this.itemFont = SortableForm.smallFont;
		this.labelFont = SortableForm.largeFont;
		this.sortMode = 0;
		this.sortDescending = false;
		this.selectable = false;
		this.selectedCount = 0;
		this.itemCount = 0;
		this.selectedListItem = null;
		this.commandsEnabled = commandsEnabled;
		this.selectable = selectable;
		this.items = new Vector();
		this.firstCommand = null;
		this.secondCommand = null;
		this.thirdCommand = null;
		this.fourthCommand = null;

		int j;
		if (sortModes == null) {
			this.sortMode = 0;
			this.sortCommand = null;
			this.sortModes = null;
		} else {
			if (sortModes.length == 0) {
				throw new IllegalArgumentException("No sorting modes defined");
			}
			for (int k = 0; k < sortModes.length; k++) {
				j = sortModes[k];
				switch (j) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					break;

				default:
					throw new IllegalArgumentException("Invalid sorting mode");
				}
			}

			this.sortCommand = null;
			if (sortModes.length == 1) {
				this.sortCommand = null;
			} else {
				this.sortCommand = new MenuCommand((short) 64,
						(short) 249, 4, 12);
			}
			this.sortMode = -1;
			this.sortModes = sortModes;
		}
		this.selectCommand = null;
		j = 292;
		if (withSelectCommand) {
			this.selectCommand = new MenuCommand((short) 67,
					(short) j, 4, 11);
		} else {
			this.selectCommand = null;
		}
	}

	public final void addItem(MarkableListItem sortableitem) {
		this.addItem(sortableitem, true);
	}

	/**
	 * Resets sortMode to -1 because the new item goes to the end. With flag false the item is only
	 * stored and appears after a later sort or refreshItems.
	 */
	public final void addItem(MarkableListItem sortableitem, boolean flag) {
		this.sortMode = -1;
		this.items.addElement(sortableitem);
		if (!sortableitem.fixed)
			itemCount++;
		if (flag) {
			this.append(sortableitem);
			this.updateCommands();
		}
	}

	/**
	 * The select and sort commands are present only while the form shows at least one item.
	 */
	protected void updateCommands() {
		if (this.size() == 0) {
			if (this.selectCommand != null)
				this.removeCommand(selectCommand);
			if (this.sortCommand != null)
				this.removeCommand(sortCommand);
		} else {
			if (this.selectCommand != null)
				this.addCommand(selectCommand);
			if (this.sortCommand != null)
				this.addCommand(sortCommand);
		}
		this.updateCommandState();
	}

	public final MarkableListItem getSelectedItem() {
		return this.selectedListItem;
	}


	/**
	 * Appends every stored item in vector order and clears its mark; sortBy empties the form with
	 * deleteAll before calling it.
	 */
	final void refreshItems() {
		synchronized (this.items) {
			int i1 = this.items.size();
			for (int k = 0; k < i1; k++) {
				MarkableListItem sortableitem = (MarkableListItem) this.items
						.elementAt(k);
				sortableitem.marked = false;
				this.append(sortableitem);
			}

			this.updateCommands();
		}
	}

	/**
	 * No countable items: neither command. None selected: first only. All selected: second only.
	 * Some selected: both.
	 */
	protected void updateCommandState() {
		if (!this.commandsEnabled)
			return;
		boolean flag = itemCount > 0;
		if (!flag) {
			this.removeCommand(firstCommand);
			this.removeCommand(secondCommand);
		} else if (this.selectedCount == 0) {
			this.removeCommand(secondCommand);
			this.addCommand(firstCommand);
		} else if (this.selectedCount == this.itemCount) {
			this.removeCommand(firstCommand);
			this.addCommand(secondCommand);
		} else {
			this.addCommand(firstCommand);
			this.addCommand(secondCommand);
		}
	}

	/**
	 * Null when the form has no select command or nothing is selected.
	 */
	public final String[] getSelectedValues() {
		if (this.selectCommand == null)
			return null;
		if (this.selectedListItem == null)
			return null;
		else
			return selectedListItem.getTexts();
	}

	public final short[] getSortModes() {
		return this.sortModes;
	}

	public final short getSortMode() {
		return this.sortMode;
	}

	public void clear() {
		this.items.removeAllElements();
		this.selectedCount = 0;
		this.itemCount = 0;
		this.deleteAll();
		this.updateCommands();
	}

	/**
	 * A non-zero mode must be one of the configured modes, and sorting must be enabled. Repeating
	 * the current mode flips the direction; a new mode takes its default, ascending for 1 and 3
	 * and descending for 2, 4 and 5. Calling sortBy(2) twice gives descending, then ascending. The
	 * whole vector is then resorted and re-appended.
	 */
	public final void sortBy(short mode, boolean showConfirmation) {
		boolean flag = false;
		if (mode != 0) {
			for (int j = 0; this.sortModes != null && j < sortModes.length; j++) {
				if (sortModes[j] != mode)
					continue;
				flag = true;
				break;
			}

			if (!flag)
				throw new IllegalArgumentException("Invalid sorting mode");
		}
		if (this.sortMode == 0) {
			throw new IllegalStateException("Sorting disabled");
		}
		if (mode == sortMode) {
			this.sortDescending = !sortDescending;
		} else {
			switch (mode) {
			case 1:
			case 3:
				this.sortDescending = false;
				break;

			case 2:
			case 4:
			case 5:
				this.sortDescending = true;
				break;

			default:
				throw new IllegalArgumentException("Invalid sorting mode");
			}
		}
		this.sortMode = mode;
		if (this.items.size() > 0 && this.sortMode != 0) {
			this.deleteAll();
			insertionSort(this.items, this.items.size() - 1, this.sortMode, this.sortDescending);
			this.refreshItems();
		}
		if (showConfirmation)
			ScreenManager.getInstance().showMessage(
					LocalStrings.getLocalized(250),
					AlertType.CONFIRMATION);
	}

	/**
	 * Sorts indices 0 to last in place. An item moves left only while its predecessor's getRank
	 * against it is positive, so items of equal rank keep their order. For [B, A] with B ranking
	 * above A, A is shifted to index 0.
	 */
	private static void insertionSort(Vector vector, int last, short mode, boolean descending) {
		for (int j = 1; j <= last; j++) {
			MarkableListItem sortableitem = (MarkableListItem) vector
					.elementAt(j);
			int k = j - 1;
			while (k >= 0 && ((MarkableListItem) vector.elementAt(k)).getRank(sortableitem, mode, descending) > 0) {
				vector.setElementAt(vector.elementAt(k), k + 1);
				k--;
			}
			vector.setElementAt(sortableitem, k + 1);
		}
	}

	/**
	 * Format 1 is fixed at 24 pixels. Otherwise the width of the default avatar resource is
	 * measured once and cached; a load failure returns -1 and leaves the cache unset, so the next
	 * call tries again.
	 */
	public static final int getAvatarWidth(int format) {
			if (format == 1)
				return 24;
			if (defaultAvatarWidth < 0)
				try {
					defaultAvatarWidth = Image.createImage("/default_avatar.png").getWidth();
				} catch (IOException ioexception) {
					return -1;
				}
			return defaultAvatarWidth;
	}

	public static final int getAvatarHeight(int format) {
			if (format == 1)
				return 24;
			if (defaultAvatarHeight < 0)
				try {
					defaultAvatarHeight = Image.createImage("/default_avatar.png").getHeight();
				} catch (IOException ioexception) {
					return -1;
				}
			return defaultAvatarHeight;
	}

	/**
	 * Text that fits within i pixels is returned as is. Otherwise the ellipsis width comes off the
	 * budget: with i = 50 and an ellipsis of 10, prefixes must fit in 40. When the ellipsis is at
	 * least as wide as what remains (i = 15 leaves 5), the result is "". The loop ends by the full
	 * length at the latest, because the whole string is wider than the budget.
	 */
	public static final String truncateText(String s, int i, Font font) {
		if (font.stringWidth(s) > i) {
			String s1 = "...";
			int j = font.stringWidth(s1);
			i -= j;
			if (j >= i)
				return "";
			int k;
			// grow the prefix until it no longer fits, then step back one character
			for (k = 0; font.substringWidth(s, 0, ++k) <= i;)
				;
			k--;
			StringBuffer stringbuffer = new StringBuffer(k
					+ s1.length());
			stringbuffer.append(s.substring(0, k));
			stringbuffer.append(s1);
			return stringbuffer.toString();
		} else {
			return s;
		}
	}

	public void commandAction(Command command, Item item) {
		if (command == null) {
			MarkableListItem.setMarked((MarkableListItem) item, true, true);
		} else if (command == null) {
			MarkableListItem.setMarked((MarkableListItem) item, false, true);
		} else {
			super.commandAction(command, item);
		}
	}

	/**
	 * This static accessor and those below give item classes read access to the form's private
	 * state.
	 */
	static Font getLabelFont(SortableForm sortableform) {
		return sortableform.labelFont;
	}

	static boolean isCommandsEnabled(SortableForm sortableform) {
		return sortableform.commandsEnabled;
	}

	static Command getFirstCommand(SortableForm sortableform) {
		return sortableform.firstCommand;
	}

	static Font getBaseFont(SortableForm sortableform) {
		return sortableform.baseFont;
	}

	static Font getItemFont(SortableForm sortableform) {
		return sortableform.itemFont;
	}

	static Command getSecondCommand(SortableForm sortableform) {
		return sortableform.secondCommand;
	}

	static Vector getItems(SortableForm sortableform) {
		return sortableform.items;
	}

	static boolean isSelectable(SortableForm sortableform) {
		return sortableform.selectable;
	}

	/**
	 * Flag true brings the last stored item into view and false the first; nothing happens when
	 * the form is empty.
	 */
	static void selectEdgeItem(SortableForm sortableform, boolean flag) {
		if (sortableform.items != null && sortableform.items.size() > 0) {
			Item item;
			if (flag)
				item = (Item) sortableform.items.lastElement();
			else
				item = (Item) sortableform.items.firstElement();
			ScreenManager.getInstance().showItem(item);
		}
	}

	/**
	 * Returns its argument so the caller can use the item in the same expression.
	 */
	static MarkableListItem setSelectedItem(SortableForm sortableform, MarkableListItem sortableitem) {
		sortableform.selectedListItem = sortableitem;
		return sortableitem;
	}

	/** Sets the command codes that the left key and the select key of an item run; -1 for none. */
	final void setCodes(short backCode, short openCode) {
		this.backCode = backCode;
		this.openCode = openCode;
	}

	/**
	 * LEFT runs backCode, FIRE or RIGHT runs openCode, and any other action runs nothing; the code
	 * is dispatched through ScreenManager as a command on the item.
	 */
	static void handleAction(SortableForm form, Item item, int gameAction) {
		short code = gameAction == Canvas.LEFT ? form.backCode
				: (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT) ? form.openCode : -1;
		if (code != -1) {
			ScreenManager.getInstance().commandAction(ScreenManager.createCommand(code), item);
		}
	}

	static EventQueue getThumbnails(SortableForm form) {
		return form.thumbnails;
	}

	final EntryItem createField(ChatSource entry, String iconPath) {
		return new EntryItem(this, entry, iconPath);
	}

	/** Shows the empty-list line in place of the items. */
	final void addContent() {
		this.append(new EmptyStateItem(this));
	}

	/** The form is taken off the screen stack: its thumbnail loading ends. */
	public void onPopped() {
		if (this.thumbnails != null) {
			this.thumbnails.stop();
		}
	}
}
