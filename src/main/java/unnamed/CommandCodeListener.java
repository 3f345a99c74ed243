package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * Similar to javax.microedition.lcdui.CommandListener : used to deliver events
 * from a custom item.
 */
public interface CommandCodeListener {
    /**
     * Called with the command's id, the item it came from and the screen holding it.
     */
    void onItemCommand(short commandId, Item item, Displayable screen);
}
