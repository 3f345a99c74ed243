/*
 * Builds a form that shows one contact: the photo or a default avatar, the status, the presence
 * text when online, and the profile fields. A label and value row is added only for values that
 * have text. The photo gets a command only when the contact has an avatar, and a further command
 * is added only for a contact that isContact.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Shows a contact's details: photo, name, status and the fields of its profile (vCard).
 */
public final class ContactDetailForm extends BaseForm {

    public final Contact2 contact;
    public final Profile profile;

    public ContactDetailForm(Contact2 contact, Profile profile, boolean online) {
        super(contact.getDisplayName());
        this.contact = contact;
        this.profile = profile;
        InputForm.addTopBar(this);

        // A failure while loading the thumbnail is swallowed and the default avatar is shown
        // instead.
        Image image = null;
        try {
            image = contact.getAvatarThumb();
        } catch (RuntimeException e) {
        }
        if (image == null) {
            image = Contact2.getDefaultAvatar();
        }
        ImageItem photo = new ImageItem(null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
        if (contact.hasAvatar()) {
            photo.addCommand(new MenuCommand((short) 48, (short) 273, 8, 1));
            photo.setItemCommandListener(this);
        }
        append(photo);

        addField((short) 116, Contact2.statusText(contact.getStatus(), false));
        // Presence text is shown only when the caller says the contact is online.
        if (online) {
            addField((short) 118, contact.getFormattedPresence());
        }
        if (profile != null) {
            addField((short) 153, profile.nickname);
            addField((short) 94, profile.firstName);
            addField((short) 130, profile.lastName);
            addField((short) 142, profile.mobile);
            addField((short) 54, profile.email);
            addField((short) 30, profile.city);
            addField((short) 45, profile.country);
            addField((short) 275, profile.webPage);
        }

        addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
        if (contact.isContact()) {
            addCommand(new MenuCommand((short) 10, (short) 281, 1, 2));
        }
    }

    /**
     * Skips null and empty values, so absent profile fields leave no empty rows.
     */
    private void addField(short labelId, String value) {
        if (value != null && value.length() > 0) {
            append(new StringItem(LocalStrings.getLocalized(labelId), value));
        }
    }
}
