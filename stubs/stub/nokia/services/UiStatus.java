// Stand-in for the phone's user-interface status service (localmsg "nokia.ui-status", protocol 1.2):
// answers the settings that LocalStatusClient asks (language, flight_mode, power_saving,
// application_tone, ringing_tone, from PhoneSettings) and notifies the keys a client enabled.
package stub.nokia.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.BinaryReader;
import unnamed.ConnectionHandler;
import unnamed.Element;
import unnamed.StructWriter;

final class UiStatus extends Service implements PhoneSettings.Listener {
    private final PhoneSettings settings;
    private final Map<ConnectionHandler, Set<String>> subscriptions = new HashMap<ConnectionHandler, Set<String>>();

    UiStatus(PhoneSettings settings) {
        super("nokia.ui-status", "1.2");
        this.settings = settings;
        settings.addListener(this);
    }

    synchronized void handle(Client client, String name, BinaryReader r) throws Exception {
        StructWriter w = reply(name);
        w.beginNamedStruct("statuses");
        r.readElementOfType("subscriptions", 15);
        for (Element e = r.readElement(); e.getType() != -2; e = r.readElement()) {
            String key = e.getName();
            if (settings.get(key) == null) {
                continue;
            }
            if ("Enable".equalsIgnoreCase(e.getString())) {
                Set<String> keys = subscriptions.get(client);
                if (keys == null) {
                    subscriptions.put(client, keys = new HashSet<String>());
                }
                keys.add(key);
            }
            writeStatus(w, key, settings.get(key));
        }
        w.endNamedStruct();
        send(client, w);
    }

    private static void writeStatus(StructWriter w, String key, String value) {
        w.beginList(key);
        w.writeString("value", value);
        w.endList();
    }

    public synchronized void changed(String key, String value) {
        for (Map.Entry<ConnectionHandler, Set<String>> s : subscriptions.entrySet()) {
            if (s.getValue().contains(key) && getClients().contains(s.getKey())) {
                StructWriter w = reply("ChangeNotify");
                w.beginNamedStruct("statuses");
                writeStatus(w, key, value);
                w.endNamedStruct();
                send(s.getKey(), w);
            }
        }
    }
}
