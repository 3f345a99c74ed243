/*
 * Multi-step input form whose show methods each set the commands for one step and append that
 * step's items. The steps are a user ID field, a captcha image with its answer field, a security
 * question, a code-sent notice, and a new password with confirmation. Each step first removes the
 * new-picture command, which only the captcha step adds back. The new password step sets
 * watchedField and confirmField, which clearFields and isInputValid then rely on.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class TextEntryForm extends InputForm {

    private TextField confirmField;
    /**
     * Created once and reused, so removing and re-adding it between steps works on the same
     * command object.
     */
    private MenuCommand newPictureCommand = new MenuCommand((short) 19, (short) 151, 4, 10);
    private TextField codeField;

    public TextEntryForm() {
        super((short) 234);
    }

    public final void showUserIdStep(String username, short backCommand) {
        this.removeCommand(newPictureCommand);
        configureCommands((short) 285, (short) 61, true,
                username, backCommand, 3, false);
        addLabel((short) 227);
        super.primaryField =
                new TextField(null, username, 32, TextField.NON_PREDICTIVE);
        append(super.primaryField);
        addLabel((short) 144);
        updateSoftKeys(primaryField.getString());
    }

    public final void showCaptchaStep(ImageResource captcha) {
        this.removeCommand(newPictureCommand);
        configureCommands((short) 285, (short) 61, true,
                null, (short) 60, 1, false);
        addLabel((short) 22);
        append(captcha.toImage());
        super.primaryField = addTextField((short) 36, null,
                (short) 35, 10, TextField.NON_PREDICTIVE, null);
        addCommand(newPictureCommand);
        updateSoftKeys(primaryField.getString());
    }

    public final void showSecurityQuestionStep(String questionId, String answer) {
        this.removeCommand(newPictureCommand);
        configureCommands((short) 285, (short) 61, true,
                null, (short) 60, 1, false);
        // The first character of questionId is skipped and the rest is parsed, so a non-numeric
        // rest throws NumberFormatException; for "q3" the key is 3. ITEM_CODES holds pairs of key
        // and string ID, and an unmatched key leaves -1 as the string ID.
        final int key = Integer.parseInt(questionId.substring(1));
        short suffix = -1;
        for (int i = 0; i < ITEM_CODES.length; i += 2) {
            if (ITEM_CODES[i] == key) {
                suffix = ITEM_CODES[i + 1];
                break;
            }
        }
        append(LocalStrings.getLocalized(suffix));
        super.primaryField = new TextField(null, answer, 50,
                TextField.NON_PREDICTIVE);
        append(primaryField);
        updateSoftKeys(primaryField.getString());
    }

    public final void showCodeSentStep() {
        this.removeCommand(newPictureCommand);
        configureCommands((short) 285, (short) 61, false,
                null, (short) 73, 0, false);
        addText(Local.formatText(229, new String[]{Local.getText(150)}));
    }

    public final void showNewPasswordStep(String code) {
        this.removeCommand(newPictureCommand);
        configureCommands((short) 288, (short) 61, true,
                null, (short) 73, 6, false);
        addLabel((short) 230);
        codeField = new TextField(LocalStrings.
                getLocalized(226), null, 16, TextField.NON_PREDICTIVE);
        // MicroEmulator's setString(null) throws instead of emptying the field
        if (code != null) {
            codeField.setString(code);
        }
        append(codeField);
        primaryField = addTextField((short) 157, null,
                (short) 164,
                18,
                TextField.PASSWORD, null);
        // Setting the password field as watchedField switches isInputValid to its length check;
        // the image item shows renderSignalIcon's image for the current text.
        watchedField = primaryField;
        Image help = renderSignalIcon(primaryField.getString());
        imageItem = new ImageItem(null, help,
                Item.LAYOUT_DEFAULT, null);
        append(imageItem);
        confirmField = new TextField(LocalStrings.
                getLocalized(39),
                null, 18, TextField.PASSWORD);
        append(confirmField);
    }

    /**
     * Requires showNewPasswordStep to have run first; otherwise both fields are null.
     */
    public final void clearFields() {
        // "" rather than null: MicroEmulator's setString(null) throws instead of emptying the field
        watchedField.setString("");
        confirmField.setString("");
    }

    /**
     * When watchedField is set, both password fields need at least 6 characters; for "12345" and
     * "123456" the result is false. Using & rather than && means the superclass check always runs.
     */
    protected final boolean isInputValid(String value) {
        boolean result = true;
        if (watchedField != null) {
            String pin1 = watchedField.getString();
            String pin2 = confirmField.getString();
            result = pin1.length() >= 6 && pin2.length() >= 6;
        }
        return result & super.isInputValid(value);
    }
}
