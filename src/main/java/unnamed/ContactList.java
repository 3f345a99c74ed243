package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Represents a list of contacts loaded from the PIM address book.
 */
public final class ContactList implements OrderedComparator
{
    /**
     * Stores the actual contacts.
     */
    private Vector contacts = new Vector();

    /**
     * Loads the contacts from all PIM contact lists and sorts them
     * by display name.
     */
    public ContactList()
    {
        // Every contact list on the device is read. A PIMException skips only that list; other
        // runtime exceptions propagate.
        PIM pim = PIM.getInstance();

        String[] list = pim.listPIMLists(PIM.CONTACT_LIST);

        for (int i = 0; i < list.length; i++)
        {
            try
            {
                PIMList pimlist = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, list[i]);

                boolean useFields = pimlist.isSupportedField(Contact.FORMATTED_NAME);
                boolean useStructured = pimlist.isSupportedField(Contact.NAME);
                boolean nicks = pimlist.isSupportedField(Contact.NICKNAME);
                boolean cells = pimlist.isSupportedField(Contact.TEL);

                Enumeration en = pimlist.items();

                while (en.hasMoreElements())
                {
                    Object o = en.nextElement();

                    if (o instanceof Contact)
                    {
                        Contact con = (Contact)o;

                        Profile entry = new Profile();

                        if (useStructured)
                        {
                            try
                            {
                                int index = 0;
                                // With no preferred value (-1), fall back to the first value.
                                if ((index = con.getPreferredIndex(Contact.NAME)) == -1) index = 0;
                                String[] names = con.getStringArray(Contact.NAME, index);
                                entry.firstName = names[Contact.NAME_GIVEN];
                                entry.lastName = names[Contact.NAME_FAMILY];
                            }
                            catch (Exception e) 
                            {
                                // NAME field not readable, skip it
                            }
                        }

                        // FORMATTED_NAME is used only when the structured NAME gave neither part.
                        if (useFields && entry.firstName == null
                            && entry.lastName == null)
                        {
                            String name = readStringField(con,
                                                Contact.FORMATTED_NAME);
                            // try and guess first/last from FORMATTED_NAME
                            if (name != null)
                            {
                                // "Ada Byron King" gives first "Ada" and last "King", dropping the
                                // middle part. "Ada " gives last "" and a name without spaces
                                // becomes firstName.
                                int i2 = name.indexOf(' ');
                                if (i2 != -1)
                                {
                                    entry.firstName = name.substring(0, i2);    

                                    i2 = name.lastIndexOf(' ');

                                    if (i2 != -1)
                                    {
                                        entry.lastName 
                                            = name.substring(i2 + 1, name.length());
                                    }
                                }
                                else
                                {
                                    entry.firstName = name;
                                }
                            }
                        }

                        if (nicks)
                        {
                            entry.nickname = readStringField(con, Contact.NICKNAME);
                        }

                        if (cells)
                        {
                            entry.phone = readStringField(con, Contact.TEL);
                        }

                        contacts.addElement(entry);
                    }
                }

                pimlist.close();
            }
            catch (PIMException e)
            {
                // skip lists that cannot be read
            }
        }

        // Sorted with compare(), i.e. by lower-cased display name.
        MiscUtil.sortVector(contacts, this);
    }

    /**
     * Returns the list of contacts loaded from PIM.
     *
     * @return <tt>Vector</tt> of <tt>Profile</tt> objects
     */
    public final Vector getContacts()
    {
        return contacts;
    }

    /**
     * Returns a String from a PIM contact field.
     *
     * @param contact PIM contact object
     * @param field PIM field descriptor
     * @return String value of the given PIM field, or null (on failure)
     */
    private static String readStringField(Contact contact, int field)
    {
        try
        {
            int index = 0;
            if ((index = contact.getPreferredIndex(field)) == -1) index = 0;
            // Any failure, such as an empty field, gives null rather than an exception.
            return ((PIMItem)contact).getString(field, index);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Tries to generate a human-readable display name from a contact.
     *
     * @param profile <tt>Profile</tt> object
     * @return formatted name
     */
    public static String formatDisplayName(Profile profile)
    {
        // Fallback order: "first last", then nickname, then phone, else "". A first name alone
        // keeps a trailing space, e.g. "Ada ".
        String name = "";

        if (profile.firstName != null)
        {
            name += profile.firstName + " ";
        }

        if (profile.lastName != null)
        {
            name += profile.lastName;
        }

        if (name.length() == 0 && profile.nickname != null)
        {
            name = profile.nickname;
        }

        if (name.length() == 0 && profile.phone != null)
        {
            name = profile.phone;
        }

        return name;
    }

    /**
     * Compares the lower-cased display names of two given profiles.
     *
     * @param p1 <tt>Profile</tt> object
     * @param p2 <tt>Profile</tt> object
     * @return the value <tt>0</tt> if the display name of p1 is
     *         equal to the display name of p2, a value less than
     *         <tt>0</tt> if the p1 is less than p2, 
     *         and a value greater than <tt>0</tt> if the p1 is greater than p2
     */
    public final int compare(Object p1, Object p2)
    {
        // Lower-casing makes the sort ignore case.
        String s1 = formatDisplayName((Profile)p1).toLowerCase();
        String s2 = formatDisplayName((Profile)p2).toLowerCase();
        return s1.compareTo(s2);
    }
}
