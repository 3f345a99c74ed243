/*
 * Builds an InputForm whose choices all depend on whether name is null. That decides the short ids
 * given to the superclass constructor, configureCommandsFull and addTextField, and whether the
 * single text field is pre-filled. The field takes at most 32 non-predictive characters and
 * reports item commands to this form.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class TextItem extends InputForm {

    public TextItem(String name) {
        super(name == null ? (short) 13 : (short) 176);

        final boolean renaming = (name != null);

        super.configureCommandsFull((short) 295, renaming ? (short) 82 : (short) 81, true, name, (short) 1, 1, false, true);

        final int fieldConstraints = TextField.NON_PREDICTIVE;
        if (renaming) {
            super.primaryField = super.addTextField((short) 175, name, (short) -1, 32, fieldConstraints, null);
        } else {
            super.primaryField = super.addTextField((short) 47, null, (short) 46, 32, fieldConstraints, null);
        }


        super.primaryField.setItemCommandListener(this);
    }

}
