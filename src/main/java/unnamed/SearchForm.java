/*
 * Form that turns a list of search fields into text inputs and writes the typed values back into
 * them. Only the variables user, first, last, locality, ctry, email and nick get a TextField. Any
 * other field leaves a null slot, so textFields stays index-aligned with searchFields.
 * itemStateChanged keeps the search command present only while some input holds non-blank text,
 * and updateCommands puts the clear command on non-email inputs.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements ItemStateListener {
    private final SearchField[]	searchFields;

    private final TextField[]	textFields;

    /**
     * The search command belongs to the form, while the clear command is attached to individual
     * text fields.
     */
    private final Command		searchCommand = new MenuCommand((short) 52, (short) 296, 4, 1),
    							clearCommand = new MenuCommand((short) -1, "\u00a0", 4, 1);

    public SearchForm(SearchField[] fields) {
        super(LocalStrings.getLocalized(11));
        searchFields = fields;
        textFields = new TextField[fields.length];
        InputForm.addTopBar(this);
        for (int i = 0; i < fields.length; ++i) {
        	String label = null;
            SearchField field = fields[i];
            if ("user".equalsIgnoreCase(field.variable)) {
                label = Local.a(271);
            } else if ("first".equalsIgnoreCase(field.variable)) {
                label = Local.a(94);
            } else if ("last".equalsIgnoreCase(field.variable)) {
                label = Local.a(130);
            } else if ("locality".equalsIgnoreCase(field.variable)) {
                label = Local.a(30);
            } else if ("ctry".equalsIgnoreCase(field.variable)) {
                label = Local.a(45);
            } else if ("email".equalsIgnoreCase(field.variable)) {
                label = Local.a(54);
            } else if ("nick".equalsIgnoreCase(field.variable)) {
                label = Local.a(153);
            }
            if (label != null) {
            	// Constraint 0 is TextField.ANY. Email fields get 1, TextField.EMAILADDR, which
            	// updateCommands also checks to skip them.
            	int fieldLen = 0;
                if ("email".equalsIgnoreCase(fields[i].variable)) {
                    fieldLen = 1;
                }
                textFields[i] = new TextField(label, null, 100, fieldLen);
                append(textFields[i]);
            }
        }
        updateCommands();
        addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
        addCommand(new MenuCommand((short) 98, (short) 187, 1, 2));
        addCommand(new MenuCommand((short) 54, (short) 170, 1, 3));
        addCommand(new MenuCommand((short) 30, (short) 283, 1, 4));
        setItemStateListener(this);
    }

    /**
     * Copies each input's trimmed text into the matching SearchField as a one-element Vector, or
     * null when blank, and returns the same array that was passed to the constructor. Fields
     * without an input keep their values.
     */
    public final SearchField[] getSearchFields() {
        for (int i = 0; i < textFields.length; ++i) {
            if (textFields[i] != null) {
                final String val = textFields[i].getString().trim();
                Vector values = null;
                if (val.length() > 0) {
                    values = new Vector(1);
                    values.addElement(val);
                }
                searchFields[i].values = values;
            }
        }
        return searchFields;
    }

    /**
     * Scans until the first input with non-blank text. Any such text adds the search command and
     * strips clear from every input; if all inputs are blank, clear is restored and search is
     * removed.
     */
    public final void itemStateChanged(Item item) {
        boolean isTyping = false;
        for (int i = 0; i < textFields.length; ++i) {
            final TextField tf = textFields[i];
            if (tf != null) {
                final String val = tf.getString();
                isTyping = (val.trim().length() > 0);
                if (isTyping) break;
            }
        }
        if (isTyping) {
            addCommand(searchCommand);
            if (textFields != null) {
                for (int j = 0; j < textFields.length; ++j) {
                	Item fld;
                    if ((fld = textFields[j]) != null) {
                        fld.removeCommand(clearCommand);
                    }
                }
            }
        } else {
            updateCommands();
            removeCommand(searchCommand);
        }
    }

    /**
     * Adds clear to each input whose constraint is not 1. MIDP ignores adding a command an item
     * already has, so repeated calls do no harm.
     */
    private void updateCommands() {
        if (textFields == null) {
            return;
        }
        for (int i = 0; i < textFields.length; ++i) {
        	Item it;
            if ((it = textFields[i]) != null
                    && textFields[i].getConstraints() != 1) {
                it.addCommand(clearCommand);
            }
        }
    }
}
