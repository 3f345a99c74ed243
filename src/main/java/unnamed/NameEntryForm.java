/*
 * Shows one text field plus a small-font note and keeps the form's commands in step with the typed
 * text. The form is its own item listener, so each edit runs itemStateChanged. That method swaps a
 * blank placeholder command for the submit command once the trimmed text is non-empty. It offers
 * the check command only while RegistrationData.validateUsername returns 0.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form with a single text field that adds or removes its commands as the entered text
 * becomes empty, non-empty or valid.
 */
public final class NameEntryForm extends Form implements ItemStateListener {

    public final TextField inputField;

    private final Command submitCommand = new MenuCommand((short) 52, (short) 296, 4, 1);
    private final Command checkCommand = new MenuCommand((short) 13, (short) 10, 1, 2);

    // Placeholder shown while the field is empty
    private final Command emptyCommand = new MenuCommand((short) -1, "\u00a0", 4, 1);

    public final SearchField[] entries;

    public NameEntryForm(SearchField[] entriesArray) {
        super(LocalStrings.getLocalized(11));
        this.entries = entriesArray;

        InputForm.addTopBar(this);

        // At most 100 characters, with predictive input turned off.
        this.inputField = new TextField(LocalStrings.getLocalized(102), null, 100, TextField.NON_PREDICTIVE);

        // The field starts empty, so the placeholder is shown first; submit and check are added
        // only by itemStateChanged.
        this.addCommand(this.emptyCommand);
        this.addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
        this.addCommand(new MenuCommand((short) 98, (short) 187, 1, 3));
        this.addCommand(new MenuCommand((short) 51, (short) 14, 1, 4));
        this.addCommand(new MenuCommand((short) 27, (short) 171, 1, 5));
        this.addCommand(new MenuCommand((short) 30, (short) 283, 1, 6));

        this.append(this.inputField);

        StringItem disclamerText = new StringItem(null, Local.a(101));
        disclamerText.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.append(disclamerText);

        this.setItemStateListener(this);
    }

    @Override
    public final void itemStateChanged(Item item) {
        // Whitespace-only text counts as empty, so typing "  " keeps the placeholder.
        boolean hasText = this.inputField.getString().trim().length() > 0;
        if (hasText) {
            // Adding a command that is already on the form has no effect in MIDP, so repeated
            // edits don't duplicate it.
            this.addCommand(this.submitCommand);
            this.removeCommand(this.emptyCommand);
        } else {
            this.addCommand(this.emptyCommand);
            this.removeCommand(this.submitCommand);
        }

        // Validation uses the untrimmed text, unlike the emptiness test above.
        int validation = RegistrationData.validateUsername(this.inputField.getString(), true);
        if (validation == 0) {
            this.addCommand(this.checkCommand);
        } else {
            this.removeCommand(this.checkCommand);
        }

    }
}
