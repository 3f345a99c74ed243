package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * The list of own places (BlockedContact): show one, rename, remove or add one.
 */
public final class SelectionList extends List {

    public Vector items;
    private final MenuCommand editCommand = new MenuCommand((short) 80, (short) 176, Command.ITEM, 2);
    private final MenuCommand deleteCommand = new MenuCommand((short) 84, (short) 281, Command.ITEM, 3);

    public SelectionList(Vector items) {
        super(LocalStrings.getLocalized(135), List.IMPLICIT);
        this.items = items;
        setSelectCommand(new MenuCommand((short) 89, (short) 293, Command.ITEM, 1));
        addCommand(new MenuCommand((short) 79, (short) 276, Command.SCREEN, 4));
        addCommand(new MenuCommand((short) 90, (short) 277, Command.BACK, 1));
        refresh();
    }

    /** Shows the names of the places in items; Edit and Delete only when there is one. */
    public final void refresh() {
        deleteAll();
        for (int i = 0; i < items.size(); i++) {
            append(((BlockedContact) items.elementAt(i)).name, null);
        }
        if (items.size() > 0) {
            addCommand(editCommand);
            addCommand(deleteCommand);
        } else {
            removeCommand(editCommand);
            removeCommand(deleteCommand);
        }
    }

    public final BlockedContact getSelectedItem() {
        int index = getSelectedIndex();
        return (index < 0 || index >= items.size()) ? null : (BlockedContact) items.elementAt(index);
    }
}
