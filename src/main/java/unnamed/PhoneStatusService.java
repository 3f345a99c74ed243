/*
 * Talks to the phone's status service over a local message connection, using the typed binary
 * element format that BinaryReader reads and StructWriter writes. getInstance builds and starts
 * the connection. onMessage reads each ChangeNotify event in a fixed order, picks a branch by the
 * first subscription's name, and then reads the closing markers. Only a network_status change is
 * passed on, and only when networkListener is non-null; the other branches read past their fields.
 * queryState sends a Query and reads the reply while holding responseLock.
 */
package unnamed;

import java.io.IOException;

public final class PhoneStatusService extends ServiceConnection {
    private static final String[] EVENT_NAMES = {
            "ChangeNotify"
    };
    private StringListener batteryListener;
    private StringListener signalListener;
    private StringListener networkListener;
    private StringListener simListener;
    private StringListener cellListener;

    public static PhoneStatusService getInstance() {
        PhoneStatusService service = new PhoneStatusService();
        service.start();
        return service;
    }

    private PhoneStatusService() {
        super("localmsg://nokia.phone-status", "1.[0-1]", EVENT_NAMES);
        clearListeners();
    }

    public final void stop() {
        // The listeners are cleared after the base stop, so a stopped service keeps no callbacks.
        super.stop();
        clearListeners();
    }

    private void clearListeners() {
        batteryListener = null;
        signalListener = null;
        networkListener = null;
        simListener = null;
        cellListener = null;
    }

    protected final void onMessage(byte[] data) throws IOException, ValidationException {
        BinaryReader reader = new BinaryReader(data);

        String eventName = "ChangeNotify";
        // The reads follow the message layout: the event container (14), its name (13), Status
        // (10), then the subscriptions container (15).
        reader.readElementOfType("event", (byte) 14);
        reader.readElementChecked("name", (byte) 13, eventName);
        // A Status other than OK aborts the message with an IOException before any subscription
        // field is read.
        if (!"OK".equalsIgnoreCase(reader.readElementOfType("Status", (byte) 10).getString()))
            throw new IOException();

        reader.readElementOfType("subscriptions", (byte) 15);
        // The first child of subscriptions names the subscription whose fields follow, and its
        // name picks the branch below.
        Element element = reader.readElement();

        String subscription = element.name;
        if ("battery".equalsIgnoreCase(subscription)) {
            int level = reader.readElementOfType("battery_level", (byte) 2).getInt();
            boolean charging = reader.readElementOfType("charging", (byte) 0).getBoolean();
            new BatteryEvent(level, charging);
        } else if ("signal_str".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("signal_level", (byte) 2).getInt();
        } else if ("network_status".equalsIgnoreCase(subscription)) {
            String status = reader.readElementOfType("status", (byte) 10).getString();
            if (networkListener != null)
                networkListener.onText(status);
        } else if ("sim_status".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("status", (byte) 10).getString();
        } else if ("cell_id".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("id_number", (byte) 7).getUnsignedInt();
        } else if ("wifi_signal_strength".equalsIgnoreCase(subscription)) {
            String strength = reader.readElementOfType("signal_strength", (byte) 10).getString();
            int level = reader.readElementOfType("signal_level", (byte) 2).getInt();
            new StringBuffer().append(strength).append(" ").append(Integer.toString(level)).toString();
        } else if ("wifi_status".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("connection_active", (byte) 0).getBoolean();
        } else if ("uma_signal_strength".equalsIgnoreCase(subscription)) {
            String strength = reader.readElementOfType("signal_strength", (byte) 10).getString();
            int level = reader.readElementOfType("signal_level", (byte) 2).getInt();
            try {
                new StringBuffer().append(strength).append(" ").append(Integer.toString(level)).toString();
            } catch (Exception ex) {
                // ignored
            }
        } else if ("uma_status".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("connection_active", (byte) 0).getBoolean();
        } else if ("network_type".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("type", (byte) 10).getString();
        } else if ("usb_status".equalsIgnoreCase(subscription)) {
            reader.readElementOfType("connection_active", (byte) 0).getBoolean();
        }
        // Closing markers (type -2) are read innermost first: the subscription, then
        // subscriptions, then event.
        reader.readElementOfType(subscription, (byte) -2);
        reader.readElementOfType("subscriptions", (byte) -2);
        reader.readElementOfType("event", (byte) -2);
    }

    // 查询当前状态
    public synchronized String getCurrentState() throws IOException {
        // Synchronized so only one query runs at a time on this instance; the mode string is sent
        // as the network_status value.
        return queryState("CurrentStateOnly");
    }

    private String queryState(String mode) throws IOException {
        String status;
        StructWriter writer = new StructWriter();
        // The request mirrors the reply layout: an event list named Query holding a subscriptions
        // struct with one network_status entry.
        writer.beginList("event");
        writer.writeTypedString("name", "Query");
        writer.beginNamedStruct("subscriptions");
        writer.writeString("network_status", mode);
        writer.endNamedStruct();
        writer.endList();
        byte[] payload = writer.buffer.toByteArray();
        // Holding responseLock across the send and the whole parse keeps other users of the lock
        // out until this reply is read; releaseWait sits in finally so it runs on success and on
        // failure alike.
        synchronized (responseLock) {
            try {
                BinaryReader reader = request("Query", payload);
                String result = reader.readElementOfType("Status", (byte) 10).getString();
                if (!"OK".equalsIgnoreCase(result))
                    throw new IOException((new StringBuffer()).append("Status is '").append(result).append("'").toString());
                reader.readElementOfType("subscriptions", (byte) 15);
                reader.readElementOfType("network_status", (byte) 14);
                status = reader.readElementOfType("status", (byte) 10).getString();
                reader.readElementOfType("network_status", (byte) -2);
                reader.readElementOfType("subscriptions", (byte) -2);
                reader.readElementOfType("event", (byte) -2);
            } catch (ValidationException ex) {
                // Parse errors become IOException, so callers handle a single checked type.
                throw new IOException((new StringBuffer()).append("Message error: ").append(ex).toString());
            } finally {
                releaseWait();
            }
        }
        return status;
    }
}
