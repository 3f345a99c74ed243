/*
 * Keeps a most-recently-used list of at most twenty presence texts, oldest first. After every
 * change that alters the list, the whole list is saved to presencetexts.dat through FileStore.
 * load reads the file back as one stored instance and takes over its list. readState and
 * writeState define the stored form, an int count followed by each text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PresenceTextStore implements Persistable {

    private Vector texts = new Vector();

    public final void load() {
        Vector holder = new Vector();
        // The Class object is looked up once, cached in storeClass and then passed to FileStore.
        FileStore.loadVector(IoUtils.defaultPrefix, "presencetexts.dat", holder, storeClass == null ? (storeClass = classForName("unnamed.PresenceTextStore")) : storeClass);
        if (holder.size() > 0) {
            // If nothing was loaded, the current list stays as it is.
            this.texts = ((PresenceTextStore)holder.elementAt(0)).texts;
        }
    }

    public final synchronized void add(String presence) {
        int sz = texts.size();
        int idx = -1;

        // See if the string is in the list, ignoring case
        for (int i = 0; i < sz; i++) {
            // Matching ignores case, so adding Busy after busy drops the old entry and keeps the
            // new spelling at the end.
            if (presence.equalsIgnoreCase((String) texts.elementAt(i))) {
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            // Already present - remove from list to allow it to go at end
            texts.removeElementAt(idx);
        }

        // Add the new string at end of list
        texts.addElement(presence);

        // Example: with twenty texts, adding a new one makes twenty-one, and index 0, the least
        // recently added, is dropped.
        if (texts.size() > 20) {
            // Remove oldest
            texts.removeElementAt(0);
        }

        save();
    }

    public final synchronized void remove(String presence) {
        // Unlike add, removal matches case exactly.
        int idx = texts.indexOf(presence);
        if (idx != -1) {
            texts.removeElementAt(idx);
            save();
        }
    }

    public final synchronized String[] getTexts() {
        String[] items;
        if (this.texts != null && texts.size() != 0) {
            items = new String[texts.size()];
            // Copies in reverse so that the newest text comes first.
            for (int i = 0, j = texts.size() - 1; i < texts.size(); i++, j--) {
                String text = (String) texts.elementAt(j);
                items[i] = text;
            }
        } else {
            items = new String[0];
        }
        return items;
    }

    private void save() {
        Vector holder = new Vector();
        holder.addElement(this);
        FileStore.saveVector(IoUtils.defaultPrefix, "presencetexts.dat", holder);
    }

    public final void readState(DataInputStream dataIn) throws IOException {
        int num = dataIn.readInt();
        // Appends to the existing list, so it expects a fresh instance.
        while(num-- > 0) {
            String text = FileStore.readString(dataIn);
            this.texts.addElement(text);
        }
    }

    public final void writeState(DataOutputStream dataOut) throws IOException {
        dataOut.writeInt(texts.size());
        
        for (int i = 0; i < texts.size(); i++) {
            String text = (String) texts.elementAt(i);
            FileStore.writeString(text, dataOut);
        }
    }
    private static Class storeClass;
    private static Class classForName(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
