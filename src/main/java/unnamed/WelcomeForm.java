/*
 * Builds the welcome screen: a small-font description followed by two selectable choices, register
 * and sign-in. Each choice has two localized text lines and an icon when its image loads.
 * getSelectedAction reports which choice is selected, and updateCommands keeps the continue
 * command present only while one of the two is selected.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class WelcomeForm extends SortableForm {
    private static final MenuCommand continueCommand = new MenuCommand((short) 5, (short) 297, 4, 2);
    /**
     * Its label is a lone no-break space. updateCommands adds it in place of continue whenever
     * neither choice is selected.
     */
    private static final MenuCommand blankCommand = new MenuCommand((short) -1, "\u00A0", 4, 1);

    private MarkableListItem registerChoice;
    private MarkableListItem signinChoice;

    public WelcomeForm() {
        super((short) 148, false, null, false, true);
        registerChoice = new MarkableListItem(this, true, 2);
        signinChoice = new MarkableListItem(this, true, 2);

        // Description
        StringItem si = new StringItem(null, Local.a(2));
        si.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        append(si);

        // Choices
        registerChoice.setTexts(new String[]{
                LocalStrings.getLocalized(246),
                LocalStrings.getLocalized(247),
                null
        });
        // A missing or unreadable icon throws IOException, which is ignored, so the choice still
        // appears without an icon.
        try {
            Image img = Image.createImage("/welcome_register.png");
            registerChoice.setIcon(img);
        } catch (IOException e) {
        }
        addItem(registerChoice);

        signinChoice.setTexts(new String[]{
                LocalStrings.getLocalized(241),
                LocalStrings.getLocalized(243),
                null
        });
        try {
            Image img = Image.createImage("/welcome_signin.png");
            signinChoice.setIcon(img);
        } catch (IOException e) {
        }
        addItem(signinChoice);

        // Commands
        addCommand(new MenuCommand((short) 2, (short) 282, 7, 1));
        addCommand(continueCommand);
        addCommand(new MenuCommand((short) 70, (short) 95, 1, 3));
        addCommand(new MenuCommand((short) 30, (short) 283, 1, 4));
        addCommand(new MenuCommand((short) 31, (short) 291, 1, 5));
    }

    /**
     * Returns 1 for the sign-in choice and 0 for register or anything else, including no
     * selection.
     */
    public final short getSelectedAction() {
        return getSelectedItem() == signinChoice ? (short) 1 : 0;
    }

    protected final void updateCommands() {
        // The base commands are set first, so the continue-or-blank swap below reflects the
        // current selection on every update.
        super.updateCommands();
        if (getSelectedItem() == registerChoice ||
                getSelectedItem() == signinChoice) {
            addCommand(continueCommand);
            removeCommand(blankCommand);
        } else {
            addCommand(blankCommand);
            removeCommand(continueCommand);
        }
    }
}
