/*
 * Abstract base for input forms. It prepends a top banner, appends text fields with optional small
 * hint lines, and collects field and choice values as strings. With validation on, a blank spacer
 * command holds the primary command's place until isInputValid accepts the primary field, and the
 * two swap on each text change. Subclasses set primaryField, watchedField and imageItem. Edits to
 * watchedField redraw a strength bar built from RegistrationData.passwordStrength. When
 * itemCommands is true, primaryField must be set before configureCommandsFull runs, because
 * commands are attached to that field.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public abstract class InputForm extends BaseForm implements ItemStateListener {
    /**
     * Bar colours for strength levels 1 to 3, indexed by level minus 1.
     */
    private static int[] COLORS;
    /**
     * Read in pairs; formatKey reads only the even positions.
     */
    public static final short[] ITEM_CODES;
    /**
     * Its label is a non-breaking space, so it fills the soft-key slot while the input is not yet
     * valid.
     */
    private MenuCommand spacerCommand;
    private final Font smallFont;
    /**
     * Stored as a byte, so a value above 127 wraps around. For example, 200 becomes -56, and then
     * every string passes the length check.
     */
    private byte minLength;
    /**
     * True while the spacer stands in for the primary command, which means the input has not yet
     * been accepted.
     */
    private boolean validState;
    protected TextField primaryField;
    private MenuCommand primaryCommand;
    private MenuCommand secondaryCommand;
    private boolean itemCommands;
    protected ImageItem imageItem;
    /**
     * The strength level last drawn. renderSignalIcon reuses the image while the level stays the
     * same.
     */
    protected byte lastSignal;
    private boolean validationEnabled;
    protected TextField watchedField;

    InputForm(final short n) {
        this(LocalStrings.getLocalized(n));
    }

    /**
     * Registers the form as its own item-state listener and adds two fixed commands that survive
     * configureCommandsFull.
     */
    InputForm(final String s) {
        super(s);
        this.spacerCommand = new MenuCommand((short) (-1), "\u00a0", 4, 1);
        this.smallFont = Font.getFont(64, 0, 8);
        this.imageItem = null;
        super.setItemStateListener(this);
        super.addCommand(new MenuCommand((short) 30, (short) 283, 4, 20));
        super.addCommand(new MenuCommand((short) 31, (short) 291, 4, 21));
    }

    /**
     * Text fields give their text, and choice groups give formatValue of the selected entry. All
     * other items are skipped, so array positions follow only the text and choice items, in form
     * order.
     */
    public final String[] getFieldValues() {
        final Vector vector = new Vector<String>();
        for (int i = 0; i < super.size(); ++i) {
            final Item value;
            String s;
            if ((value = super.get(i)) instanceof TextField) {
                s = ((TextField) value).getString();
            } else {
                if (!(value instanceof ChoiceGroup)) {
                    continue;
                }
                final ChoiceGroup choiceGroup;
                final int selectedIndex = (choiceGroup = (ChoiceGroup) value).getSelectedIndex();
                s = this.formatValue(choiceGroup.getString(selectedIndex), selectedIndex);
            }
            vector.addElement(s);
        }
        final String[] array;
        vector.copyInto(array = new String[vector.size()]);
        return array;
    }

    /**
     * Passes false for validationAllowed, so validation ends up off whatever validationEnabled
     * says.
     */
    protected final void configureCommands(final short labelId, final short code, final boolean validationEnabled, final String text,
            final short backCode, final int minLength, final boolean itemCommands) {
        this.configureCommandsFull(labelId, code, validationEnabled, text, backCode, minLength, itemCommands, false);
    }

    protected final void configureCommandsFull(final short labelId, final short code, boolean validationEnabled,
            final String text, final short backCode, final int minLength, final boolean itemCommands,
            final boolean validationAllowed) {
        if (!validationAllowed) {
            validationEnabled = false;
        }
        this.validationEnabled = validationEnabled;
        // Wipes every appended item, so this must run before a subclass appends its fields.
        super.deleteAll();
        addTopBar(this);
        this.minLength = (byte) minLength;
        this.watchedField = null;
        // The previous primary and spacer commands are removed before a new primary command is
        // built, so repeated calls do not pile up soft keys.
        super.removeCommand(this.primaryCommand);
        super.removeCommand(this.spacerCommand);
        this.primaryCommand = new MenuCommand(code, labelId, 4, 1);
        if (itemCommands) {
            this.primaryField.setItemCommandListener(this);
            if (validationEnabled) {
                this.primaryField.addCommand(this.spacerCommand);
            } else {
                this.primaryField.addCommand(this.primaryCommand);
            }
        } else if (validationEnabled) {
            super.addCommand(this.spacerCommand);
        } else {
            super.addCommand(this.primaryCommand);
        }
        this.itemCommands = itemCommands;
        this.validState = validationEnabled;
        if (this.secondaryCommand != null) {
            super.removeCommand(this.secondaryCommand);
        }
        // Back codes 2 and 73 use label 282, and 75 uses 278. Any other code, such as 1, uses 277.
        final int backLabelId = (backCode == 2 || backCode == 73) ? 282 : ((backCode == 75) ? 278 : 277);
        this.secondaryCommand = new MenuCommand(backCode, (short) backLabelId, 2, 1);
        super.addCommand(this.secondaryCommand);
        // Brings the soft keys in line with the initial text straight away.
        if (validationEnabled && text != null) {
            this.updateSoftKeys(text);
        }
    }

    /**
     * If the logo loads, draws the empty bar and then the logo at the top-left of a new form-width
     * image. If the logo fails, the plain bar image is used. If the bar itself fails to load,
     * nothing is appended.
     */
    public static final void addTopBar(final Form form) {
        try {
            Image image;
            Image image2 = image = Image.createImage("/topbar_empty.png");
            try {
                final Image image3 = Image.createImage("/topbar_logo.png");
                (image2 = Image.createImage(form.getWidth(), image.getHeight())).getGraphics().drawImage(image, 0, 0, 20);
                image2.getGraphics().drawImage(image3, 0, 0, 20);
            } catch (IOException ex) {
            }
            form.append(new ImageItem((String) null, image2, 2048, (String) null));
        } catch (IOException ex2) {
        }
    }

    /**
     * Hook for subclasses to rewrite a choice's text. By default the text is returned unchanged.
     */
    protected String formatValue(final String s, final int n) {
        return s;
    }

    /**
     * Any text field change re-checks the primary field, because a subclass's validity can depend
     * on other fields as well.
     */
    public void itemStateChanged(final Item item) {
        if (item == this.watchedField) {
            this.imageItem.setImage(this.renderSignalIcon(this.watchedField.getString()));
        }
        if (item instanceof TextField && this.primaryField != null) {
            this.updateSoftKeys(this.primaryField.getString());
        }
    }

    /**
     * Swaps commands only when validity changes. For example, when the spacer is shown and the
     * input becomes valid, the spacer is removed and the primary command added. More valid input
     * after that changes nothing.
     */
    protected final void updateSoftKeys(final String s) {
        if (!this.validationEnabled) {
            return;
        }
        final boolean inputValid = this.isInputValid(s);
        MenuCommand spacerCommand = null;
        MenuCommand primaryCommand = null;
        if (this.validState && inputValid) {
            spacerCommand = this.spacerCommand;
            primaryCommand = this.primaryCommand;
            this.validState = false;
        } else if (!this.validState && !inputValid) {
            spacerCommand = this.primaryCommand;
            primaryCommand = this.spacerCommand;
            this.validState = true;
        }
        if (spacerCommand == null || primaryCommand == null) {
            return;
        }
        if (this.itemCommands) {
            this.primaryField.removeCommand(spacerCommand);
            this.primaryField.addCommand(primaryCommand);
        } else {
            super.removeCommand(spacerCommand);
            super.addCommand(primaryCommand);
        }
    }

    /**
     * s must not be null.
     */
    protected boolean isInputValid(final String s) {
        return s.length() >= this.minLength;
    }

    /**
     * A negative hint id means no hint line is added under the field.
     */
    protected final TextField addTextField(final short n, final String s, final short n2, final int n3,
            final int n4, final String s2) {
        String localized = null;
        if (n2 >= 0) {
            localized = LocalStrings.getLocalized(n2);
        }
        return this.addTextFieldWithLabel(n, s, localized, n3, n4, s2);
    }

    /**
     * The hint, when given, is appended right below the field in the small font.
     */
    protected final TextField addTextFieldWithLabel(final short n, final String s, final String s2, final int n2,
            final int n3, final String s3) {
        final String localized = LocalStrings.getLocalized(n);
        final TextField textField = new TextField(localized, s, n2, n3);
        if (s3 != null) {
            textField.setInitialInputMode(s3);
        }
        super.append(textField);
        if (s2 != null) {
            this.addText(s2);
        }
        return textField;
    }

    protected final void addLabel(final short n) {
        this.addText(LocalStrings.getLocalized(n));
    }

    protected final void addText(final String text) {
        final StringItem stringItem;
        (stringItem = new StringItem((String) null, text)).setFont(this.smallFont);
        super.append(stringItem);
    }

    /**
     * Builds "a" followed by the code at position 2n. For example, n = 1 reads ITEM_CODES[2] = 1
     * and gives "a1", and n = 0 gives "a2". Values of n from 8 upward fall outside the table.
     */
    public static final String formatKey(final short n) {
        return new StringBuffer().append("a").append(InputForm.ITEM_CODES[n * 2]).toString();
    }

    /**
     * Returns the cached image when the level has not changed and imageItem exists. The first call
     * from a constructor, while imageItem is still null, therefore always draws.
     */
    protected final Image renderSignalIcon(final String s) {
        final boolean localFlag = MiscUtil.isLocalFlagSet();
        final byte signalLevel;
        if ((signalLevel = RegistrationData.passwordStrength(s)) == this.lastSignal && this.imageItem != null) {
            return this.imageItem.getImage();
        }
        this.lastSignal = signalLevel;
        final Font font = Font.getFont(64, 0, 8);
        // The height is a 1-pixel top margin, a text line, a 3-pixel gap, the 6-pixel bar and a
        // 1-pixel bottom margin.
        final int n = 1 + font.getHeight() + 3 + 6 + 1;
        final int width = super.getWidth();
        // The default label is 168, used for level 0 and any level not listed. Levels 3 and 4
        // share label 166.
        int n2 = 168;
        switch (signalLevel) {
            case -1: {
                n2 = 167;
                break;
            }
            case 1: {
                n2 = 169;
                break;
            }
            case 2: {
                n2 = 165;
                break;
            }
            case 3: {
                n2 = 166;
                break;
            }
            case 4: {
                n2 = 166;
                break;
            }
        }
        final String localized = LocalStrings.getLocalized(n2);
        final Image image;
        final Graphics graphics;
        (graphics = (image = DirectUtils.createImage(width, n, 0)).getGraphics()).setFont(font);
        graphics.setColor(Palette.getColor(1));
        // When the flag is set, the text is anchored TOP|RIGHT at the right edge and the fill
        // grows from the right.
        if (localFlag) {
            graphics.drawString(localized, width - 1, 1, 24);
        } else {
            graphics.drawString(localized, 1, 1, 20);
        }
        final int n3 = 1 + (font.getHeight() + 3);
        final int n4 = width - 2;
        // Keeps the RGB of palette colour 0 but applies alpha 0x90, so the full-width track is
        // translucent.
        DirectUtils.getDirectGraphics(graphics).setARGBColor(Palette.getColor(0) & 0x90FFFFFF);
        graphics.fillRect(1, n3, n4, 6);
        if (signalLevel > 0) {
            int n5 = signalLevel;
            if (n5 > 3) {
                n5 = 3;
            }
            // Levels are clamped to 3, and integer steps give thirds of the track. With a width of
            // 240, the track is 238 pixels wide. Level 1 gives 10/3 = 3, then 3 * 238 / 10 = 71;
            // level 2 gives 142; level 3 gives 238, the full width.
            final int n6 = n5 * 10 / 3 * n4 / 10;
            graphics.setColor(InputForm.COLORS[n5 - 1]);
            if (localFlag) {
                graphics.fillRect(width - 1 - n6, n3, n6, 6);
            } else {
                graphics.fillRect(1, n3, n6, 6);
            }
        }
        return image;
    }

    static {
        InputForm.COLORS = new int[] { 11935776, 16100352, 4830752 };
        ITEM_CODES = new short[] { 2, 190, 1, 191, 3, 192, 4, 193, 5, 194, 6, 195, 7, 196, 8, 197 };
    }
}
