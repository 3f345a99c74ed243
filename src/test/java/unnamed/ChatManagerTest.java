package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The roster kept in the phone's phonebook: ChatManager writes a contact through PhonebookClient to
 * the phonebook service (nokia.phonebook, started by bin/services.sh) and reads it back.
 */
public class ChatManagerTest {
    @Test
    public void savedContactReadsBackFromThePhonebook() throws Exception {
        long uid = 0x40000000L + System.currentTimeMillis() % 0x3fffffffL;
        ChatManager contacts = new ChatManager(null);
        PhonebookClient phonebook = PhonebookClient.create("nokia.im");
        try {
            contacts.saveContact(new Contact2(uid, "carol@localhost", "Carol", "Carol Smith", 2, "at work",
                    "+358-40-1", "call me", true));
            ContactEntry entry = phonebook.getContact(uid);
            assertEquals("carol@localhost", entry.getUsername());
            assertEquals("Buddy", entry.getContactType());
            assertEquals("+358401", entry.getHomeNumber());
            assertNull(entry.getMobileNumber());

            Contact2 back = contacts.getContact(uid);
            assertEquals("Carol", back.getNick());
            assertEquals("Carol Smith", back.getRealName());
            assertEquals(2, back.getStatus());
            assertEquals("at work", back.getPresenceText());
        } finally {
            phonebook.deleteContact(uid);
            phonebook.disconnect();
            contacts.disconnect();
        }
    }
}
