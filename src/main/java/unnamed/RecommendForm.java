/*
 * Form for sending a recommendation: a phone-number field for the recipient and an editable
 * message prefilled with localized text, a recommend link and the sender's id. A Back command is
 * always present, while itemStateChanged adds Send when the address is non-blank and removes it
 * when the address is blank.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Recommend form
 */
public final class RecommendForm extends Form implements ItemStateListener {

    private TextField addressField;
    private TextField messageField;
    /**
     * One shared command object, so addCommand and removeCommand in itemStateChanged act on the
     * same instance.
     */
    private MenuCommand sendCommand = new MenuCommand(RecommendForm.SEND_COMMAND, LocalStrings.getLocalized(298), Command.OK, 1);

    private static final short SEND_COMMAND = 28;

    /**
     * Creates a new instance of RecommendForm
     */
    public RecommendForm(AccountSettings account, String address) {
        super(Local.getText(173));
        String userId = "";
        if (account != null) {
            // The sender id is the account's global id, '@' and the xmpp-domain property, for
            // example u1@host; without an account it stays empty.
            userId = new StringBuffer().append(account.getGlobalId()).append("@")
                    .append(SettingsStore.instance.getAppProperty("xmpp-domain")).toString();
        }
        String message = new StringBuffer()
                .append(" ").append(SettingsStore.instance.getAppProperty("recommend-link"))
                .append(userId).append(" ").toString();
        try {
            // TextField throws IllegalArgumentException when the initial text breaks the
            // PHONENUMBER constraint or the 100-character limit, so the field falls back to empty.
            this.addressField = new TextField(Local.getText(267), address, 100, TextField.PHONENUMBER);
        } catch (IllegalArgumentException e) {
            this.addressField = new TextField(Local.getText(267), null, 100, TextField.PHONENUMBER);
        }
        append(this.addressField);
        String userToken = Local.getText(150);
        this.messageField = new TextField(Local.getText(138),
                new StringBuffer()
                    .append(Local.formatText(172, new String[] {userToken, userToken}))
                    .append(message)
                    .toString(),
                300, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
        append(this.messageField);
        addCommand(new MenuCommand((short) 1, LocalStrings.getLocalized(277), Command.BACK, 0));
        setItemStateListener(this);
        // Item state events fire only on user edits, so a prefilled address needs this call to
        // show Send.
        if (address != null) {
            itemStateChanged(this.addressField);
        }
    }

    /**
     * Returns message
     * @return Message
     */
    public final String getMessage() {
        return this.messageField.getString();
    }

    /**
     * Returns address
     * @return Address
     */
    public final String getAddress() {
        return this.addressField.getString();
    }

    /**
     * Listen to item state changes
     * @param item Item that changed state
     */
    public final void itemStateChanged(Item item) {
        if (item == this.addressField) {
            String address = this.addressField.getString();
            // Because of the trim, an address of only spaces still hides Send.
            if ((address != null) && (address.trim().length() > 0)) {
                addCommand(this.sendCommand);
            } else {
                removeCommand(this.sendCommand);
            }
        }
    }

}
