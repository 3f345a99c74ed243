/*
 * Builds a form for editing an account's profile: a centered avatar image with its own commands, a
 * read-only global id line, and eight text fields filled from the given Profile or left empty when
 * it is null. Every text field carries the shared edit and menu commands and reports commands to
 * this form. The form opens with a cancel command. The first reported item change, whether the
 * user typing or setPhoto, replaces cancel with save.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ProfileEditForm extends BaseForm implements ItemStateListener {
    public String photoPath;
    public String originalPath;
    public boolean photoChanged;
    public Profile profile;
    private final ImageItem photoItem;
    private final MenuCommand editCommand;
    private final MenuCommand cancelCommand;
    private final MenuCommand saveCommand;
    private final MenuCommand menuCommand;
    /**
     * Latched by the first itemStateChanged and never reset here, so the cancel-to-save swap
     * happens at most once per form.
     */
    private boolean changed;

    public ProfileEditForm(AccountSettings contact, Profile profile) {
        super(LocalStrings.getLocalized(146));
        editCommand = new MenuCommand((short) 85, (short) 295, 4, 1);
        cancelCommand = new MenuCommand((short) 1, (short) 277, 2, 1);
        saveCommand = new MenuCommand((short) 86, (short) 34, 2, 1);
        menuCommand = new MenuCommand((short) 30, (short) 283, 1, 11);
        this.contact = contact;
        changed = false;
        setItemStateListener(this);
        originalPath = null;
        photoPath = null;
        photoChanged = false;
        this.profile = profile;
        InputForm.addTopBar(this);
        addCommand(cancelCommand);
        Image image;
        // Records whether the contact had its own avatar. Only then are the two extra photo
        // commands added below; otherwise the default avatar is shown.
        boolean image_set = true;
        if ((image = contact.getAvatarImage()) == null) {
            image = Image.createImage(Contact2.getDefaultAvatar());
            image_set = false;
        }
        photoItem = new ImageItem((String) null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, null);
        photoItem.setItemCommandListener(this);
        photoItem.addCommand(new MenuCommand((short) 50, (short) 25, 8, 1));
        if (image_set) {
            photoItem.addCommand(new MenuCommand((short) 48, (short) 273, 8, 2));
            photoItem.addCommand(new MenuCommand((short) 49, (short) 174, 8, 3));
        }
        photoItem.addCommand(new MenuCommand((short) 85, (short) 180, 8, 4));
        photoItem.addCommand(menuCommand);
        append(photoItem);
        this.append(userIdItem = new StringItem(LocalStrings.getLocalized(271),
                contact.getGlobalId()));
        if (profile != null) {
            nicknameField =
                    createField((short) 153, profile.nickname, 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            firstNameField =
                    createField((short) 94, profile.firstName, 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            lastNameField =
                    createField((short) 130, profile.lastName, 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            // The MIDP TextField constructor throws IllegalArgumentException when the initial text
            // breaks the PHONENUMBER constraint. A stored number that does not fit therefore falls
            // back to an empty field instead of aborting the whole form.
            try {
                mobileField = createField((short) 142, profile.mobile, 250, TextField.PHONENUMBER);
            } catch (IllegalArgumentException e) {
                mobileField = createField((short) 142, null, 250, TextField.PHONENUMBER);
            }
            emailField =
                    createField((short) 54, profile.email, 250, TextField.EMAILADDR);
            cityField =
                    createField((short) 30, profile.city, 250, TextField.ANY);
            countryField =
                    createField((short) 45, profile.country, 250, TextField.ANY);
            webPageField =
                    createField((short) 275, profile.webPage, 250, TextField.URL);
        } else {

            // Without a profile, every field starts empty in the same order as above, so the form
            // layout is the same either way.
            nicknameField =
                    createField((short) 153, "", 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            firstNameField =
                    createField((short) 94, "", 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            lastNameField =
                    createField((short) 130, "", 250, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
            mobileField =
                    createField((short) 142, "", 250, TextField.PHONENUMBER);
            emailField =
                    createField((short) 54, "", 250, TextField.EMAILADDR);
            cityField =
                    createField((short) 30, "", 250, TextField.ANY);
            countryField =
                    createField((short) 45, "", 250, TextField.ANY);
            webPageField =
                    createField((short) 275, "", 250, TextField.URL);
        }
    }

    /**
     * Creates a localized text field, appends it and returns it, so fields appear in the order the
     * constructor calls this. Text longer than maxSize is cut to its first maxSize characters,
     * because TextField rejects initial text longer than its maximum. With maxSize 250, a
     * 300-character nickname keeps characters 0 to 249. A null value gives an empty field.
     */
    private TextField createField(short label, String value, int maxSize, int mode) {
        if (value != null && value.length() > maxSize) {
            value = value.substring(0, maxSize);
        }

        TextField tf = new TextField(LocalStrings.getLocalized(label), value, maxSize, mode);
        tf.addCommand(editCommand);
        tf.addCommand(menuCommand);
        tf.setItemCommandListener(this);
        this.append(tf);
        return tf;
    }

    /**
     * Deletes the previously scaled file, if any, before storing both new paths. The original path
     * is just overwritten. photoChanged is set even when scaled is null, and a null path or an
     * image that fails to load shows the default avatar. The final itemStateChanged call is needed
     * because MIDP does not notify the listener of changes the application makes itself; without
     * it a photo change would not enable save.
     */
    public final void setPhoto(String original, String scaled) {
        if (photoPath != null) {
            MiscUtil.deleteFile(photoPath);
        }
        photoPath = scaled;
        originalPath = original;
        photoChanged = true;

        if (scaled == null) {
            photoItem.setImage(Contact2.getDefaultAvatar());

        } else {
            Image image = ImageLoader.loadImage(FileEntry.toFileUrl(scaled));
            if (image == null) {  // Corrupted image
                image = Contact2.getDefaultAvatar();
            }
            photoItem.setImage(image);
        }
        itemStateChanged(photoItem);
    }

    /**
     * Runs on every user edit but acts only on the first: it adds save, removes cancel and latches
     * changed.
     */
    public final void itemStateChanged(Item item) {
        if (!changed) {
            changed = true;
            addCommand(saveCommand);
            removeCommand(cancelCommand);
        }
    }

    public TextField nicknameField;
    public TextField firstNameField;
    public TextField lastNameField;
    public TextField mobileField;
    public TextField emailField;
    public TextField cityField;
    public TextField countryField;
    public TextField webPageField;
    public final StringItem userIdItem;

    public final AccountSettings contact;
}
