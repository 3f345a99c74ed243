/*
 * Shows each contact of the store as one row of an implicit list and, once a row is chosen, copies
 * that contact's first and last name into the matching search fields. Rows are appended in the
 * order of store.getContacts(), so a selected row index maps straight back to that vector.
 * fillFields changes the shared field array in place and returns that same array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.List;

public final class ContactListScreen extends List {
    private ContactList store;
    private SearchField[] fields;

    public ContactListScreen(ContactList store, SearchField[] fields) {
        super(null, List.IMPLICIT);
        this.store = store;
        this.fields = fields;
        addCommand(new MenuCommand((short) 1, (short) 277, 2, 0));
        setSelectCommand(new MenuCommand((short) 52, (short) 297, 8, 1));
        Enumeration enumeration = store.getContacts().elements();
        while (enumeration.hasMoreElements()) {
            Profile profile = (Profile) enumeration.nextElement();
            append(ContactList.formatDisplayName(profile), null);
        }
    }

    public final SearchField[] fillFields() {
        Profile profile = getSelectedContact();
        for (int i = 0; i < fields.length; i++) {
            SearchField searchfield = fields[i];
            if ("first".equalsIgnoreCase(searchfield.variable)) {
                // A null name leaves the field's earlier values as they were; a present name is
                // trimmed and becomes the field's only value.
                if (profile.firstName != null) {
                    Vector vector = new Vector(1);
                    vector.addElement(profile.firstName.trim());
                    searchfield.values = vector;
                }
            } else if ("last".equalsIgnoreCase(searchfield.variable) && profile.lastName != null) {
                Vector vector1 = new Vector(1);
                vector1.addElement(profile.lastName.trim());
                searchfield.values = vector1;
            }
        }

        return fields;
    }

    public final Profile getSelectedContact() {
        // This only works if the vector still has the order and size it had when the rows were
        // appended. With no selection, getSelectedIndex gives -1 and elementAt throws.
        return (Profile) store.getContacts().elementAt(getSelectedIndex());
    }
}
