// Stand-in for the phone's status service (localmsg "nokia.phone-status"): answers the network
// status ("Home" or "Roam", the setting network_status of PhoneSettings) and sends ChangeNotify to
// the clients that asked for it with "Enable" when it changes.
package stub.nokia.services;

import java.util.HashSet;
import java.util.Set;

import unnamed.BinaryReader;
import unnamed.ConnectionHandler;
import unnamed.Element;
import unnamed.StructWriter;

final class PhoneStatus extends Service implements PhoneSettings.Listener {
    private final PhoneSettings settings;
    private final Set<ConnectionHandler> subscribers = new HashSet<ConnectionHandler>();

    PhoneStatus(PhoneSettings settings) {
        super("nokia.phone-status", "1.1");
        this.settings = settings;
        settings.addListener(this);
    }

    synchronized void handle(Client client, String name, BinaryReader r) throws Exception {
        StructWriter w = reply(name);
        if (!"Query".equals(name)) {
            w.writeString("Status", "NotSupported");
            send(client, w);
            return;
        }
        r.readElementOfType("subscriptions", 15);
        boolean known = true;
        for (Element e = r.readElement(); e.getType() != -2; e = r.readElement()) {
            known &= "network_status".equals(e.getName());
            if ("Enable".equalsIgnoreCase(e.getString())) {
                subscribers.add(client);
            } else if ("Disable".equalsIgnoreCase(e.getString())) {
                subscribers.remove(client);
            }
        }
        w.writeString("Status", known ? "OK" : "NotSupported");
        writeStatus(w);
        send(client, w);
    }

    private void writeStatus(StructWriter w) {
        w.beginNamedStruct("subscriptions");
        w.beginList("network_status");
        w.writeString("status", settings.get("network_status"));
        w.endList();
        w.endNamedStruct();
    }

    public synchronized void changed(String key, String value) {
        if (!"network_status".equals(key)) {
            return;
        }
        for (ConnectionHandler c : subscribers) {
            if (getClients().contains(c)) {
                StructWriter w = reply("ChangeNotify");
                w.writeString("Status", "OK");
                writeStatus(w);
                send(c, w);
            }
        }
    }
}
