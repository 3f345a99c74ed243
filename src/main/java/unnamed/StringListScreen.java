/*
 * An implicit list screen, titled with localized string 162, that shows an array of strings and
 * maps the selection back to that array. setItems rebuilds the rows and offers the select and
 * delete commands only while at least one row exists.
 */
package unnamed;

import javax.microedition.lcdui.List;

public final class StringListScreen extends List {
    
    private String[] items;

    private final MenuCommand selectCommand = new MenuCommand((short) 23, (short) 297, 8, 1);
    private final MenuCommand deleteCommand = new MenuCommand((short) 24, (short) 281, 8, 2);

    public StringListScreen(String[] items) {
        super(LocalStrings.getLocalized(162), List.IMPLICIT);
        addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
        setItems(items);
    }

    public final void setItems(String[] items) {
        this.items = items;
        deleteAll();
        for (int i = 0; i < items.length; i++) {
            append(items[i], null);
        }
        // Configure commands
        if (size() > 0) {
            setSelectCommand(selectCommand);
            addCommand(deleteCommand);
        } else {
            setSelectCommand(null);
            removeCommand(deleteCommand);
        }
    }

    public final String getSelectedItem() {
        int currentItem = getSelectedIndex();
        String selectedItem;
        // Returns null when the list is empty or nothing is selected. The index matches items
        // because setItems appends them in array order.
        if (items.length > 0 && currentItem >= 0) {
            selectedItem = items[currentItem];
        } else {
            selectedItem = null;
        }
        return selectedItem;
    }
}
