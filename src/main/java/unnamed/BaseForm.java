/*
 * Base form that forwards item commands to an optional listener and ignores removeCommand calls
 * with null; onPopped is an empty hook that subclasses can override.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public abstract class BaseForm extends Form implements ItemCommandListener {

    ItemCommandListener commandListener;
    public Item selectedItem;

    public BaseForm(String title) {
        super(title);
    }

    public void onPopped() {

    }

    // MIDP makes removeCommand(null) a no-op; MicroEmulator's Displayable throws on it
    public void removeCommand(Command c) {
        if (c != null) {
            super.removeCommand(c);
        }
    }

    /**
     * Item commands are dropped silently while commandListener is null.
     */
    public void commandAction(Command c, Item item) {
        if (commandListener != null) {
            commandListener.commandAction(c, item);
        }
    }

}
