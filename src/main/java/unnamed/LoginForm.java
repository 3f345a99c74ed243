/*
 * Builds a login form with a large intro text, a user-name field and a password field, and watches
 * item changes to swap commands. While the trimmed user name and the password are both non-empty,
 * the login command is shown; otherwise a placeholder command labelled with a non-breaking space
 * takes its place. A supplied user name is pre-filled and made uneditable. getJid returns the
 * trimmed user name with a trailing "@" plus the configured xmpp-domain removed.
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
 * Form asking for the user name and the password.
 * The login command is offered only while both fields are filled in.
 */
public final class LoginForm extends Form implements ItemStateListener {

    public TextField userField;

    public TextField passwordField;

    private Command loginCommand = new MenuCommand((short) 3, (short) 242, 4, 1);

    private Command blankCommand = new MenuCommand((short) -1, "\u00A0", 4, 1);

    public LoginForm(String username) {
        super(LocalStrings.getLocalized(245));

        InputForm.addTopBar(this);

        StringItem intro = new StringItem(null, Local.a(244));
        intro.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        super.append(intro);
        {
            this.userField = new TextField(LocalStrings.getLocalized(271) /* label */, username /* text */, 32 /* max chars */, TextField.NON_PREDICTIVE);
            if (username != null) {
                // With null the field starts empty and stays editable.
                this.userField.setConstraints(this.userField.getConstraints() | TextField.UNEDITABLE);
            }
            this.passwordField = new TextField(
                    LocalStrings.getLocalized(157),
                    null /* text */, 18 /* max chars */, TextField.PASSWORD);
        }
        super.append(this.userField);
        super.append(this.passwordField);
        super.addCommand(new MenuCommand((short) 2, (short) 282, 7, 1));
        // The form starts with the placeholder because the password starts empty; itemStateChanged
        // swaps it for loginCommand later.
        super.addCommand(this.blankCommand);
        super.addCommand(new MenuCommand((short) 30, (short) 283, 1, 4));
        super.addCommand(new MenuCommand((short) 31, (short) 291, 1, 5));

        super.setItemStateListener(this);
    }

    /**
     * Returns the entered user name, without a trailing "@" plus the configured xmpp-domain.
     */
    public final String getJid() {

        String jid = this.userField.getString().trim();

        // E.g. with domain d, "alice@d " becomes "alice", while "alice@e" is returned unchanged.
        final String domainDelimPlusDomain = "@" + SettingsStore.instance.getAppProperty("xmpp-domain");

        if (jid.endsWith(domainDelimPlusDomain)) {
            jid = jid.substring(0, jid.length() - domainDelimPlusDomain.length());
        }
        return jid;
    }

    public final void itemStateChanged(Item item) {
        final String text = this.userField.getString();
        final String pass = this.passwordField.getString();
        // Only the user name is trimmed, so a password made of spaces counts as filled in.
        final boolean success = text.trim().length() > 0 && pass.length() > 0;

        // Adding a command already present or removing one that is absent leaves the form
        // unchanged, so repeated calls do not stack commands.
        if (success) {
            super.addCommand(this.loginCommand);
            super.removeCommand(this.blankCommand);
        } else {
            super.addCommand(this.blankCommand);
            super.removeCommand(this.loginCommand);
        }
    }
}
