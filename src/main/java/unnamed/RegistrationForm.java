/*
 * Password change form: current password, a new password with a live strength bar beneath it, and
 * a confirmation. Each field takes up to 18 characters with constraint 65536, TextField.PASSWORD.
 * isInputValid ignores its argument and requires both the new password and the confirmation to
 * have at least 6 characters.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class RegistrationForm extends InputForm {
    public TextField currentPasswordField;

    public TextField passwordField;

    public TextField confirmField;

    public RegistrationForm() {
        super((short) 0x1A);
        // Must come before any append because it clears the form. configureCommands turns
        // validation off, so updateSoftKeys returns at once here.
        super.configureCommands((short) 0x1B, (short) 0x45, true, null, (short) 1, 6, false);
        this.currentPasswordField = new TextField(LocalStrings.getLocalized(0x30), null, 18, 65536);
        super.append(this.currentPasswordField);
        this.passwordField = super.addTextField((short) 0x98, null, (short) 0xA4, 18, 65536, null);
        // Both fields must be set before the icon is rendered from the primary field's text.
        super.watchedField = this.passwordField;
        super.primaryField = this.passwordField;
        final Image renderSignalIcon = super.renderSignalIcon(super.primaryField.getString());
        super.imageItem = new ImageItem(null, renderSignalIcon, 0, null);
        super.append(super.imageItem);
        this.confirmField = new TextField(LocalStrings.getLocalized(0x27), null, 18, 65536);
        super.append(this.confirmField);
    }

    @Override
    protected final boolean isInputValid(final String s) {
        final String password = this.passwordField.getString();
        final String confirmation = this.confirmField.getString();
        // The two entries are not compared with each other.
        return password.length() >= 6 && confirmation.length() >= 6;
    }

    public final void clearFields() {
        // "" rather than null: MicroEmulator's setString(null) throws instead of emptying the field
        this.passwordField.setString("");
        this.confirmField.setString("");
        // Passing null works only because this class's isInputValid never reads its argument.
        super.updateSoftKeys(null);
    }
}
