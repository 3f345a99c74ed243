// Stand-in for the phone's phonebook service (localmsg "nokia.phonebook"): keeps the contacts of
// each account type (the client_id, "nokia.im" for this program) while it runs: create, update,
// delete, get, step through them by uid, and notify the subscribers of each change.
package stub.nokia.services;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import unnamed.BinaryReader;
import unnamed.ConnectionHandler;
import unnamed.ContactEntry;
import unnamed.StructWriter;

final class Phonebook extends Service {
    private static final int CAPACITY = 1000;
    private final Map<String, TreeMap<Long, ContactEntry>> books = new HashMap<String, TreeMap<Long, ContactEntry>>();
    private final Map<ConnectionHandler, Long> masks = new HashMap<ConnectionHandler, Long>();
    private final Map<ConnectionHandler, String> accounts = new HashMap<ConnectionHandler, String>();

    Phonebook() {
        super("nokia.phonebook", "1.0");
    }

    synchronized void handle(Client client, String name, BinaryReader r) throws Exception {
        String account = r.readElementNamed("client_id").getString();
        int transId = r.readElementNamed("trans_id").getInt();
        TreeMap<Long, ContactEntry> book = books.get(account);
        if (book == null) {
            books.put(account, book = new TreeMap<Long, ContactEntry>());
        }
        StructWriter w = reply(name);
        w.writeString("client_id", account);
        w.writeNamedByte("trans_id", transId);
        String status = "Ok";
        if ("NotifySubscribe".equals(name)) {
            masks.put(client, new Long(r.readElementNamed("notify_mode").getUnsignedInt()));
            accounts.put(client, account);
            w.writeString("status", status);
        } else if ("Write".equals(name)) {
            int mode = r.readElementNamed("write_mode").getInt();
            ContactEntry entry = new ContactEntry(new ByteArrayInputStream((byte[]) r.readElementNamed("contact_data").getValue(2)));
            Long uid = new Long(entry.getUid());
            if (mode == 1 && book.containsKey(uid) || mode != 1 && mode != 2) {
                status = "CauseNotSupported";
            } else if (mode == 2 && !book.containsKey(uid)) {
                status = "CauseEntryNotFound";
            } else if (mode == 1 && book.size() >= CAPACITY) {
                status = "CauseMemoryFull";
            } else {
                book.put(uid, entry);
            }
            w.writeString("status", status);
            send(client, w);
            if ("Ok".equals(status)) {
                notify(account, mode, entry);
            }
            return;
        } else if ("Read".equals(name)) {
            int mode = r.readElementNamed("read_mode").getInt();
            int filter = r.readElementNamed("search_filter").getInt();
            r.readElementNamed("max_num_contacts_read").getLength();
            long uid = r.readElementNamed("uid").getUnsignedInt();
            TreeMap<Long, ContactEntry> scope = book;
            if (filter == 1) {
                scope = new TreeMap<Long, ContactEntry>();
                for (TreeMap<Long, ContactEntry> b : books.values()) {
                    scope.putAll(b);
                }
            }
            Map.Entry<Long, ContactEntry> found = null;
            switch (mode) {
                case 1: found = scope.firstEntry(); break;
                case 2: found = scope.lastEntry(); break;
                case 3: found = scope.containsKey(uid) ? scope.floorEntry(uid) : null; break;
                case 4: found = scope.lowerEntry(uid); break;
                case 5: found = scope.higherEntry(uid); break;
                default: status = "CauseInvalidParams";
            }
            if (found == null && "Ok".equals(status)) {
                status = "CauseEntryNotFound";
            }
            w.writeString("status", status);
            w.beginNamedStruct("read_resp_data");
            if (found != null) {
                w.writeBytes("contact_data", found.getValue().toXmlBytes());
            }
            w.endNamedStruct();
        } else if ("MemorySize".equals(name)) {
            w.writeString("status", status);
            w.writeUShort("num_free_contacts", CAPACITY - book.size());
            w.writeUShort("currently_saved_contacts", book.size());
        } else if ("Delete".equals(name)) {
            int mode = r.readElementNamed("delete_mode").getInt();
            long uid = r.readElementNamed("uid").getUnsignedInt();
            ContactEntry removed = null;
            if (mode == 1) {
                removed = book.remove(new Long(uid));
                status = removed == null ? "CauseEntryNotFound" : status;
            } else if (book.isEmpty()) {
                status = "CauseMemoryEmpty";
            } else {
                book.clear();
            }
            w.writeString("status", status);
            send(client, w);
            if ("Ok".equals(status)) {
                notify(account, mode == 1 ? 4 : 8, removed);
            }
            return;
        } else if ("ResetPresence".equals(name)) {
            int presence = r.readElementNamed("presence").getInt();
            for (ContactEntry entry : book.values()) {
                entry.setPresence(presence);
            }
            w.writeString("status", status);
        } else {
            w.writeString("status", "CauseNotSupported");
        }
        send(client, w);
    }

    private void notify(String account, long operation, ContactEntry entry) throws Exception {
        for (Map.Entry<ConnectionHandler, Long> s : masks.entrySet()) {
            long mask = s.getValue().longValue();
            if (!getClients().contains(s.getKey()) || !account.equals(accounts.get(s.getKey()))
                    || mask != 0 && (mask & operation) == 0) {
                continue;
            }
            StructWriter w = reply("Notify");
            w.writeString("client_id", account);
            w.writeNamedByte("trans_id", 0);
            w.writeULong("notify_operation", operation);
            w.beginNamedStruct("notify_data");
            if (entry != null) {
                w.writeBytes("contact_data", entry.toXmlBytes());
            }
            w.endNamedStruct();
            send(s.getKey(), w);
        }
    }
}
