package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Where a new photo comes from: 0 a file, 1 the camera, 2 none (the photo is removed).
 */
public final class ImageSourceList extends List {

    public ImageSourceList() {
        super(LocalStrings.getLocalized(25), List.IMPLICIT);
        append(LocalStrings.getLocalized(89), null);
        append(LocalStrings.getLocalized(304), null);
        append(LocalStrings.getLocalized(182), null);
        setSelectCommand(new MenuCommand((short) 87, (short) 297, Command.ITEM, 1));
        addCommand(new MenuCommand((short) 1, (short) 277, Command.BACK, 1));
    }
}
