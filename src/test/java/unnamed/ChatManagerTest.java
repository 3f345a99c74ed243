/*
 * Exercises the contact storage behind the messenger. A contact saved through ChatManager must
 * read back from the phonebook service, both as a raw entry and as a Contact2, and updating an
 * unknown buddy must raise IOException. IDs that differ only in case must hash alike, an unhandled
 * event must pass through quietly, and an answer holding no contact, from a service the test runs
 * itself, must read as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The roster kept in the phone's phonebook: ChatManager writes a contact through PhonebookClient to
 * the phonebook service (nokia.phonebook, started by bin/services.sh) and reads it back.
 */
public class ChatManagerTest {
    @Test
    public void savedContactReadsBackFromThePhonebook() throws Exception {
        // A uid between 0x40000000 and 0x7ffffffe that changes from run to run. The finally block
        // deletes the contact even if an assertion fails.
        long uid = 0x40000000L + System.currentTimeMillis() % 0x3fffffffL;
        ChatManager contacts = new ChatManager(null);
        PhonebookClient phonebook = PhonebookClient.create("nokia.im");
        try {
            contacts.saveContact(new Contact2(uid, "carol@localhost", "Carol", "Carol Smith", 2, "at work",
                    "+358-40-1", "call me", true));
            ContactEntry entry = phonebook.getContact(uid);
            assertEquals("carol@localhost", entry.getUsername());
            assertEquals("Buddy", entry.getContactType());
            // The number is stored with its dashes removed, as the home number and not the mobile
            // one.
            assertEquals("+358401", entry.getHomeNumber());
            assertNull(entry.getMobileNumber());

            // Reading through ChatManager maps the entry back to nick, real name, status and
            // presence text.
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

    /** A buddy that the phonebook does not hold: the update fails with the phonebook's error. */
    @Test
    public void updatingABuddyThePhonebookDoesNotHoldFailsWithAnIoError() throws Exception {
        TestDevice.start();
        ChatManager contacts = new ChatManager(null);
        try {
            // The test never saves this uid. The call must throw IOException; returning normally
            // reaches fail, and any other exception propagates and fails the test.
            contacts.updateContact(new Contact2(0x7ffffff0L, "dave@localhost", "Dave", null, 8, null, null, null, true));
            fail("updated a contact the phonebook does not hold");
        } catch (IOException expected) {
        } finally {
            contacts.disconnect();
        }
    }

    /** Ids that differ only in letter case are equal, so they must hash alike. */
    @Test
    public void contactsAndHistoriesEqualInAnyCaseHashAlike() {
        // The uids differ (1 and 2) and the IDs differ only in case, yet the hashes must be equal.
        assertEquals(new Contact2(1, "Carol@localhost", null, null, 3, null, null, null, true).hashCode(),
                new Contact2(2, "carol@localhost", null, null, 3, null, null, null, true).hashCode());
        assertEquals(new Session("me@localhost", "Carol@localhost").hashCode(), new Session("me@localhost", "carol@localhost").hashCode());
    }

    /** LocationsChanged while no location tracker runs is ignored. */
    @Test
    public void locationsChangedWithoutATrackerIsIgnored() {
        StructWriter event = new StructWriter();
        event.beginList("event");
        event.writeTypedString("name", "LocationsChanged");
        event.writeULong("trans_id", 1);
        event.endList();
        // No tracker exists, so the test passes as long as processMessage returns without
        // throwing.
        assertNull(LocationTracker.getInstance());
        new ChatEventHandler(null, null).processMessage(event.toByteArray());
    }

    /** A phonebook service that names its vendor and holds no such contact: getContact gives null. */
    @Test
    public void contactMissingFromAnAnswerWithAVendorIdIsNull() throws Exception {
        String dir = System.getProperty("localmsg.dir");
        // A fresh localmsg.dir for the service registered here and for the client created after
        // it. The earlier value is restored in finally.
        System.setProperty("localmsg.dir", Files.createTempDirectory("phonebook").toString());
        AsyncLocalMessageServer service = new AsyncLocalMessageServer("nokia.phonebook", "1.0", -1, 1L) {
            public ConnectionHandler createHandler(LocalMessageProtocolConnection connection) {
                return new ConnectionHandler(connection, this) {
                    protected void processMessage(byte[] data) {
                        // Each answer echoes the request's name, client_id and trans_id so the
                        // client can match it to its request. It adds status Ok, a vendor_id and
                        // an empty read_resp_data struct, which together make an answer with no
                        // contact.
                        BinaryReader request = new BinaryReader(data);
                        request.readElementOfType("event", 14);
                        StructWriter w = new StructWriter();
                        w.beginList("event");
                        w.writeTypedString("name", request.readElementNamed("name").getUri());
                        w.writeString("client_id", request.readElementNamed("client_id").getString());
                        w.writeNamedByte("trans_id", request.readElementNamed("trans_id").getInt());
                        w.writeString("status", "Ok");
                        w.writeUtf16String("vendor_id", "Nokia");
                        w.beginNamedStruct("read_resp_data");
                        w.endNamedStruct();
                        w.endList();
                        byte[] answer = w.toByteArray();
                        send(answer, 0, answer.length);
                    }
                };
            }
        };
        service.start();
        PhonebookClient phonebook = PhonebookClient.create("nokia.im");
        try {
            assertNull(phonebook.getContact(1));
        } finally {
            phonebook.disconnect();
            service.stop();
            System.setProperty("localmsg.dir", dir);
        }
    }
}
