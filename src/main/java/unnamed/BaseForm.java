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

    public void onShown() {

    }

    public void commandAction(Command c, Item item) {
        if (commandListener != null) {
            commandListener.commandAction(c, item);
        }
    }

}
