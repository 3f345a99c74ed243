package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * The own status: photo, status and status text (picked from the earlier ones or typed).
 */
public final class AccountEditForm extends BaseForm {

    /** The statuses one can set, in the order shown. */
    private static final int[] STATUSES = {6, 8, 5, 4, 9};

    private final AccountSettings account;
    private final ImageItem photoItem;
    private final ChoiceGroup statusChoice;
    private final TextField textField;
    /** The scaled copy shown and uploaded, and the picked file it was made from. */
    private String photoPath;
    private String originalPath;
    private boolean changed;

    public AccountEditForm(AccountSettings account) {
        super(LocalStrings.getLocalized(4));
        this.account = account;
        InputForm.addTopBar(this);

        Image image = null;
        // A thumbnail that fails to load leaves the default avatar in its place instead of failing
        // the form.
        try {
            image = account.getAvatarThumb();
        } catch (RuntimeException e) {
        }
        photoItem = new ImageItem(null, image != null ? image : Contact2.getDefaultAvatar(),
                Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
        photoItem.addCommand(new MenuCommand((short) 50, (short) 25, 8, 1));
        photoItem.setItemCommandListener(this);
        append(photoItem);

        statusChoice = new ChoiceGroup(LocalStrings.getLocalized(116), ChoiceGroup.POPUP);
        // Stays 0 when the account's status is not in STATUSES, so the first status is then
        // preselected.
        int selected = 0;
        for (int i = 0; i < STATUSES.length; i++) {
            statusChoice.append(Contact2.statusText(STATUSES[i], false), null);
            if (STATUSES[i] == account.getStatus()) {
                selected = i;
            }
        }
        statusChoice.setSelectedIndex(selected, true);
        append(statusChoice);

        textField = new TextField(LocalStrings.getLocalized(118), account.getPresenceText(), 250, TextField.ANY);
        textField.addCommand(new MenuCommand((short) 20, (short) 162, 8, 1));
        textField.setItemCommandListener(this);
        append(textField);

        addCommand(new MenuCommand((short) 21, (short) 295, 4, 1));
        addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
    }

    /** The account with the status and status text of the form. */
    public final AccountSettings getAccount() {
        // Writes into the held account itself, not a copy, so every call changes it. The choice
        // indexes match STATUSES because the entries were appended in that order.
        account.changeStatus(STATUSES[statusChoice.getSelectedIndex()]);
        account.setPresenceText(textField.getString().trim());
        return account;
    }

    public final String getPhotoPath() {
        return photoPath;
    }

    public final String getOriginalPath() {
        return originalPath;
    }

    /** Whether the photo was changed or removed. */
    public final boolean isChanged() {
        return changed;
    }

    /** A new photo (the picked file and its scaled copy), or none when both are null. */
    public final void setPhoto(String original, String scaled) {
        // The earlier scaled copy is deleted because only this form holds its path. The picked
        // original file is never deleted here.
        if (photoPath != null) {
            MiscUtil.deleteFile(photoPath);
        }
        originalPath = original;
        photoPath = scaled;
        // Set even when both paths are null, since removing the photo is also a change.
        changed = true;
        // A null path or an image that fails to load shows the default avatar.
        Image image = (scaled == null) ? null : ImageLoader.loadImage(FileEntry.toFileUrl(scaled));
        photoItem.setImage(image != null ? image : Contact2.getDefaultAvatar());
    }

    /** Puts an earlier status text in the field. */
    public final void setPresenceText(String text) {
        textField.setString(text);
    }

    /** An earlier status text was removed from the list: the field no longer offers it. */
    public final void addPresenceText(String text) {
        // The field is cleared only when it holds exactly the removed text.
        if (text.equals(textField.getString())) {
            textField.setString(null);
        }
    }

    /** The own status text as the server now has it. */
    public final void updateStatus(String text) {
        textField.setString(text);
    }
}
