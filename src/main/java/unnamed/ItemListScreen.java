/*
 * Shows profiles as an implicit list of their jids, with menu commands and a select command, and
 * maps the selection back to a jid.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ItemListScreen extends List {

  public final Profile[] items;
  

  public ItemListScreen(Profile[] items) {
    // The title is localized string 188 with the profile count as its argument.
    super(LocalStrings.getLocalized(188, 
        new String[] { new Integer(items.length).toString() }), 
        List.IMPLICIT);
    this.items = items;

    // add menu
    addCommand(new MenuCommand((short) 1, LocalStrings.getLocalized(277), 2, 1));
    addCommand(new MenuCommand((short) 97, LocalStrings.getLocalized(272), 8, 2));
    addCommand(new MenuCommand((short) 30, (short) 283, 1, 100));
    
    setSelectCommand(new MenuCommand((short) 53, LocalStrings.getLocalized(128), 8, 1));

    // append items
    for (int i = 0; i < items.length; i++) {
      Profile item = items[i];

      // List position i matches items[i], and getSelectedName relies on this.
      append(item.jid, null);
    }

  }
  
  
  /**
   * Returns null when the list is empty; otherwise returns the jid of the selected row.
   */
  public final String getSelectedName() {
    if (items.length > 0) {
      Profile p = items[getSelectedIndex()];
      return p.jid;
    }
    
    return null;
  }
}
