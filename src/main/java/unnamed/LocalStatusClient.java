/*
 * Talks to a local device status service over a message connection. It answers queries for
 * settings such as language, radio mode and ringing tone, and forwards change notifications to a
 * single listener. start picks the keys that may be queried from the service version the
 * superclass reports, and getStatus and addListener reject keys outside that set. Requests are
 * built with StructWriter as a Query event, sent under the inherited response lock, and decoded by
 * parseStatuses, which also handles ChangeNotify messages arriving in onMessage. The constructor
 * is private, and create runs start before returning.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LocalStatusClient extends ServiceConnection {

    /**
     * Key sets for versions below 1.1, for 1.1, for 1.2 and for 1.5 or later. Only the 1.5 set
     * includes cellular radio mode and supported languages, and it leaves out flight mode.
     */
    private static final String[] BASE_KEYS = {LocalStatusClient.STATUS_LANGUAGE, LocalStatusClient.STATUS_POWER_SAVING,
        LocalStatusClient.STATUS_FLIGHT_MODE};
    private static final String[] KEYS_110 = {LocalStatusClient.STATUS_LANGUAGE, LocalStatusClient.STATUS_POWER_SAVING,
        LocalStatusClient.STATUS_FLIGHT_MODE, LocalStatusClient.STATUS_APPLICATION_TONE};
    private static final String[] KEYS_120 = {LocalStatusClient.STATUS_LANGUAGE, LocalStatusClient.STATUS_POWER_SAVING,
        LocalStatusClient.STATUS_FLIGHT_MODE, LocalStatusClient.STATUS_APPLICATION_TONE, LocalStatusClient.STATUS_RINGING_TONE};
    private static final String[] KEYS_150 = {LocalStatusClient.STATUS_POWER_SAVING, LocalStatusClient.STATUS_SCREEN_SAVER,
        LocalStatusClient.STATUS_POWER_SAVER, LocalStatusClient.STATUS_SLEEP_MODE, LocalStatusClient.STATUS_LANGUAGE,
        LocalStatusClient.STATUS_CELLULAR_RADIO_MODE, LocalStatusClient.STATUS_APPLICATION_TONE, LocalStatusClient.STATUS_SUPPORTED_LANGUAGES,
        LocalStatusClient.STATUS_RINGING_TONE, LocalStatusClient.STATUS_UI_STATE};
    /**
     * Pairs of alternative key name and the key name it maps to.
     */
    private static final String[] LANGUAGE_ALIASES = {"lang", LocalStatusClient.STATUS_LANGUAGE};
    private static final String[] TONE_ALIASES = {LocalStatusClient.STATUS_RINGING_TONE, "ringing_tone_path", LocalStatusClient.STATUS_POWER_SAVING,
        "save_mode", LocalStatusClient.STATUS_CELLULAR_RADIO_MODE, LocalStatusClient.STATUS_CELLULAR_RADIO_MODE,
        LocalStatusClient.STATUS_APPLICATION_TONE, "tone_setting"};
    private static final String[] RINGING_ALIASES = {LocalStatusClient.STATUS_RINGING_TONE, "ringing_tone_path", LocalStatusClient.STATUS_POWER_SAVER,
        LocalStatusClient.STATUS_POWER_SAVER, LocalStatusClient.STATUS_SCREEN_SAVER, LocalStatusClient.STATUS_SCREEN_SAVER,
        LocalStatusClient.STATUS_SLEEP_MODE, LocalStatusClient.STATUS_SLEEP_MODE, LocalStatusClient.STATUS_APPLICATION_TONE,
        "tone_setting", LocalStatusClient.STATUS_CELLULAR_RADIO_MODE, LocalStatusClient.STATUS_CELLULAR_RADIO_MODE};
    public static final String STATUS_CELLULAR_RADIO_MODE = "cellular_radio_mode";
    public static final String STATUS_SUPPORTED_LANGUAGES = "supported_languages";
    public static final String STATUS_APPLICATION_TONE = "application_tone";
    public static final String STATUS_LANGUAGE = "language";
    public static final String STATUS_FLIGHT_MODE = "flight_mode";
    public static final String STATUS_RINGING_TONE = "ringing_tone";
    public static final String STATUS_POWER_SAVING = "power_saving";
    public static final String STATUS_POWER_SAVER = "power_saver";
    public static final String STATUS_SCREEN_SAVER = "screen_saver";
    public static final String STATUS_SLEEP_MODE = "sleep_mode";
    public static final String STATUS_UI_STATE = "ui_state";
    /**
     * Value of a "on/off" status when it is in enabled mode.
     */
    public static final String VALUE_ENABLED = "Enabled";
    /**
     * An alternative spelling of VALUE_ENABLED. FlightModeSetting accepts both when reading flight
     * mode.
     */
    public static final String VALUE_ENABLE = "Enable";
    private static final String EVENT_QUERY = "Query";
    private static final String EVENT_CHANGE_NOTIFY = "ChangeNotify";
    /**
     * Counts successful subscriptions. Subscribing to the same key twice counts twice.
     */
    private int subscriberCount = 0;
    private LocalStatusListener listener = null;
    /**
     * Starts with two empty slots. appendKey fills the first null slot and grows the array only
     * when no slot is left.
     */
    private String[] subscribedKeys = new String[2];
    private String[] activeKeys;

    public static LocalStatusClient create() {
        LocalStatusClient s = new LocalStatusClient();
        s.start();
        return s;
    }

    @Override
    protected final synchronized void start() {
        super.start();
        // version is set by super.start. For example, 1.2 selects KEYS_120 with five keys, and
        // anything below 1.1 gets BASE_KEYS.
        if (version >= 1.5) {
            activeKeys = KEYS_150;
        } else if (version >= 1.2) {
            activeKeys = KEYS_120;
        } else if (version >= 1.1) {
            activeKeys = KEYS_110;
        } else {
            activeKeys = BASE_KEYS;
        }
    }

    private LocalStatusClient() {
        // Passes the service address, a version pattern covering 1.0 to 1.5, and the ChangeNotify
        // event name to the superclass.
        super("localmsg://nokia.ui-status", "1.[0-5]", new String[]{"ChangeNotify"});
    }

    public final void stop() {
        super.stop();
        // With the listener cleared, onMessage ignores any message that still arrives.
        listener = null;
    }

    public final synchronized String[] getStatus(String key) throws IOException {
        if (key == null) {
            throw new NullPointerException();
        }
        checkConnected();
        // A key the running version does not support returns null rather than an error, which lets
        // callers fall back to another key.
        if (indexOfKey(key, activeKeys, 1) == -1) {
            return null;
        }
        return queryStatus("CurrentStateOnly", key);
    }

    public final synchronized void addListener(String key, LocalStatusListener listener) throws IOException {
        if ((listener == null) || (key == null)) {
            throw new NullPointerException();
        }
        checkConnected();
        if (indexOfKey(key, activeKeys, 1) == -1) {
            throw new IllegalArgumentException("Invalid property 1: " + key);
        } else if ((this.listener != null) && (listener != this.listener)) {
            throw new IllegalStateException("Different listener");
        } else if (queryStatus("Enable", key) != null) {
            subscribedKeys = appendKey(key, subscribedKeys);
            subscriberCount++;
            this.listener = listener;
        } else {
            throw new IllegalArgumentException("Invalid property");
        }
    }

    private static final String[] appendKey(String key, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == null) {
                keys[i] = key;
                return keys;
            }
        }
        // When no slot is free, the keys are copied into an array one longer, so a third key turns
        // length 2 into 3.
        String[] newKeys = new String[keys.length + 1];
        System.arraycopy(keys, 0, newKeys, 0, keys.length);
        newKeys[newKeys.length - 1] = key;
        return newKeys;
    }

    protected final void onMessage(byte[] msg) throws IOException, ValidationException {
        if (listener == null) {
            return;
        }
        // Only the first status in the notification is delivered. Because verify is false, its
        // first entry is the key, which is split off here as the name passed to the listener.
        String[] response = parseStatuses(new BinaryReader(msg), true, EVENT_CHANGE_NOTIFY, false)[0];
        if ((response != null) && (response.length != 0)) {
            String name = response[0];
            String[] values = new String[response.length - 1];
            System.arraycopy(response, 1, values, 0, values.length);
            listener.onAttributes(name, values);
        }
    }

    private String[] queryStatus(String command, String key) throws IOException {
        // Builds an event list named Query whose subscriptions struct maps the key to the command:
        // CurrentStateOnly to read, or Enable to subscribe.
        StructWriter w = new StructWriter();
        w.beginList("event");
        w.writeTypedString("name", EVENT_QUERY);
        w.beginNamedStruct("subscriptions");
        w.writeString(key, command);
        w.endNamedStruct();
        w.endList();
        // With verify true, each parsed row holds only values and no key, so the first row is
        // returned as the status values.
        String[][] response = sendRequest(w.buffer.toByteArray(), EVENT_QUERY, true);
        if ((response != null) && (response.length > 0)) {
            return response[0];
        }
        return null;
    }

    private final String[][] sendRequest(byte[] msg, String requestName, boolean verify) throws IOException {
        // Holding responseLock keeps one request and its reply together, and releaseWait runs on
        // every exit. A validation failure stops the connection and is reported as an IOException.
        synchronized (responseLock) {
            try {
                return parseStatuses(request(requestName, msg), false, requestName, verify);
            } catch (ValidationException e) {
                stop();
                throw new IOException("Message error: " + e);
            } finally {
                releaseWait();
            }
        }
    }

    /**
     * When skip is set, the event header and its name are read first and the name is checked
     * against command. For Query and ChangeNotify, each type 14 element inside statuses becomes
     * one row: the key (left out when verify is set) followed by its values, with "lang" mapped to
     * language. Change reads a single status string. The closing event element is read on every
     * path.
     */
    private final String[][] parseStatuses(BinaryReader r, boolean skip, String command, boolean verify) throws IOException, ValidationException {
        String[][] response = null;
        if (skip) {
            r.readElementOfType("event", 14);
            r.readElementChecked("name", 13, command);
        }
        if (EVENT_QUERY.equals(command) || EVENT_CHANGE_NOTIFY.equals(command)) {
            Vector statuses = new Vector();
            Vector values = new Vector();
            r.readElementOfType("statuses", 15);
            for (Element e = r.readElement(); (e.type != -2) || !e.name.equals("statuses"); e = r.readElement()) {
                if (e.type == 14) {
                    String key = e.name;
                    // LANGUAGE_ALIASES holds pairs, so it is searched with step 2 and the mapped
                    // name sits at i + 1.
                    int i = indexOfKey(key, LANGUAGE_ALIASES, 2);
                    if (i != -1) {
                        key = LANGUAGE_ALIASES[i + 1];
                    }
                    values.removeAllElements();
                    if (!verify) {
                        values.addElement(key);
                    }
                    if (!key.equalsIgnoreCase(LocalStatusClient.STATUS_SUPPORTED_LANGUAGES)) {
                        e = r.readElement();
                        while (e.type != -2) {
                            if (e.type == 11) {
                                values.addElement(e.getRawString());
                            } else if (e.type == 10) {
                                values.addElement(e.getString());
                            }
                            e = r.readElement();
                        }
                    } else {
                        // Supported languages arrive as a nested list and are flattened into a
                        // single string value.
                        values.addElement(parseLanguages(r));
                    }
                    String[] value = new String[values.size()];
                    values.copyInto(value);
                    // The first value is at index 0 when the key was left out, and at index 1 when
                    // the key leads the row.
                    int valueIndex = verify ? 0 : 1;
                    if (LocalStatusClient.STATUS_RINGING_TONE.equals(key) && (value[valueIndex] != null) && (value[valueIndex].length() > 0)) {
                        value[valueIndex] = value[valueIndex].replace('\\', '/');
                        value[valueIndex] = "file:///" + value[valueIndex];
                    }
                    statuses.addElement(value);
                }
            }
            // With no rows the result stays null, which queryStatus treats as no answer.
            if (statuses.size() != 0) {
                response = new String[statuses.size()][];
                for (int i = 0; i < response.length; i++) {
                    response[i] = (String[]) statuses.elementAt(i);
                }
            }
        } else if ("Change".equals(command)) {
            response = new String[][]{{r.readElementNamed("status").getString()}};
        }
        r.readElementOfType("event", -2);
        return response;
    }

    /**
     * Expects a type 5 element whose length gives the entry count, then that many lang structs,
     * each holding a language and a country. Entries en/GB and fi with an empty country give
     * "en-GB, fi".
     */
    private static String parseLanguages(BinaryReader r) throws IOException {
        Element e = r.readElement();
        if (e.type != 5) {
            throw new IOException("Response for supported languages is invalid");
        }
        int len = e.getLength();
        e = r.readElement();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < len; i++) {
            r.readElementOfType("lang", 14);
            String lang = r.readElementNamed("language").getString();
            String country = r.readElementNamed("country").getString();
            r.readElementOfType("lang", -2);
            b.append(lang);
            if ((country != null) && (country.length() > 0)) {
                b.append('-').append(country);
            }
            if (i < (len - 1)) {
                b.append(", ");
            }
        }
        return b.toString();
    }

    /**
     * Compares every step-th entry from index 0 by exact, case-sensitive equality, so step 1
     * checks every entry.
     */
    private static final int indexOfKey(String key, String[] values, int step) {
        for (int i = 0; i < values.length; i += step) {
            if (values[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }
}
