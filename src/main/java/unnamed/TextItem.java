package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class TextItem extends BaseForm2 {

    public TextItem(String left_) {
        super(left_ == null ? (short) 13 : (short) 176);

        final boolean readAndWrite = (left_ != null);

        super.configureCommandsFull((short) 295, readAndWrite ? (short) 82 : (short) 81, true, left_, (short) 1, 1, false, true);

        final int fieldConstraints = TextField.NON_PREDICTIVE;
        if (readAndWrite) {
            super.primaryField = super.addTextField((short) 175, left_, (short) -1, 32, fieldConstraints, null);
        } else {
            super.primaryField = super.addTextField((short) 47, null, (short) 46, 32, fieldConstraints, null);
        }


        ((Item) super.primaryField).setItemCommandListener(this);
    }

}
