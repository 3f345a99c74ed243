// Stand-in for the phone's service registry (localmsg "nokia.sa.service-registry"): keeps the services
// registered with it (name, provider URL, protocol versions, metadata), removes them on Deregister,
// and answers Discovery with the registered providers of a service.
package stub.nokia.services;

import java.util.ArrayList;
import java.util.List;

import unnamed.BinaryReader;
import unnamed.ProtocolVersionMessages;
import unnamed.StructWriter;

final class Registry extends Service {
    private static final class Entry {
        String service, provider, versions, encoding;
        byte[] metadata;
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    Registry() {
        super("nokia.sa.service-registry", "1.0");
    }

    synchronized void handle(Client client, String name, BinaryReader r) throws Exception {
        StructWriter w = reply(name);
        if ("Discovery".equals(name)) {
            int id = r.readElementNamed("discovery_id").getInt();
            r.readElementNamed("notify_support").getBoolean();
            String service = r.readElementNamed("service").getString();
            String versions = r.readElementNamed("protocol_versions").getString();
            List<Entry> found = new ArrayList<Entry>();
            for (Entry e : entries) {
                if (e.service.equals(service) && ("*".equals(versions)
                        || ProtocolVersionMessages.findCommonVersion(versions, e.versions) != null)) {
                    found.add(e);
                }
            }
            w.writeNamedByte("discovery_id", id);
            w.writeString("status", found.isEmpty() ? "NoneFound" : "Ok");
            if (!found.isEmpty()) {
                String list = "service_datas";
                w.writeInt(1 + list.length() + 1 + 1);
                w.writeByte(16);
                w.writeCString(list);
                w.writeByte(14);
                for (Entry e : found) {
                    w.beginList("service_data");
                    w.writeString("service", e.service);
                    w.writeUrlString("provider", e.provider);
                    w.writeString("metadata_encoding", e.encoding);
                    w.writeBytes("metadata", e.metadata);
                    w.endList();
                }
                w.writeInt(0);
            }
        } else {
            int transId = r.readElementNamed("trans_id").getInt();
            Entry e = new Entry();
            e.service = r.readElementNamed("service").getString();
            e.provider = r.readElementNamed("provider").getStringValue();
            boolean ok = false;
            if ("Register".equals(name)) {
                e.versions = r.readElementNamed("protocol_versions").getString();
                e.encoding = r.readElementNamed("metadata_encoding").getString();
                e.metadata = (byte[]) r.readElementNamed("metadata").getValue(2);
                ok = ProtocolVersionMessages.isValidVersionList(e.versions);
                if (ok) {
                    remove(e.service, e.provider);
                    entries.add(e);
                }
            } else if ("Deregister".equals(name)) {
                ok = remove(e.service, e.provider);
            }
            w.writeNamedByte("trans_id", transId);
            w.writeString("status", ok ? "Ok" : "Fail");
        }
        send(client, w);
    }

    private boolean remove(String service, String provider) {
        for (Entry e : entries) {
            if (e.service.equals(service) && e.provider.equals(provider)) {
                return entries.remove(e);
            }
        }
        return false;
    }
}
