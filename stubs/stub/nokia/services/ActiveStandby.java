// Stand-in for the phone's active standby (home screen) service (localmsg "nokia.active-standby"):
// keeps each client's card (Register, then Update with its text and icon) and answers OK,
// or NotRegistered for an Update before Register.
package stub.nokia.services;

import java.util.HashMap;
import java.util.Map;

import unnamed.BinaryReader;
import unnamed.StructWriter;

final class ActiveStandby extends Service {
    private final Map<String, String> cards = new HashMap<String, String>();

    ActiveStandby() {
        super("nokia.active-standby", "1.0");
    }

    synchronized void handle(Client client, String name, BinaryReader r) throws Exception {
        String clientId = r.readElementNamed("client_id").getString();
        String viewText = r.readElementNamed("personalise_view_text").getRawString();
        r.readElementNamed("activate_scroll_events").getBoolean();
        String status = "OK";
        if ("Register".equals(name)) {
            cards.put(clientId, viewText);
        } else if ("Update".equals(name) && cards.containsKey(clientId)) {
            r.readElementNamed("content_icon").getValue(2);
            r.readElementNamed("mime_type").getString();
            cards.put(clientId, viewText + ": " + r.readElementNamed("content_text").getRawString());
        } else {
            status = "Update".equals(name) ? "NotRegistered" : "NotSupported";
        }
        StructWriter w = reply(name);
        w.writeString("client_id", clientId);
        w.writeString("status", status);
        send(client, w);
    }
}
