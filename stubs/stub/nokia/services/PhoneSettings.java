// Stand-in for the phone's own settings that nokia.phone-status and nokia.ui-status report: read from
// the properties file of the system property phone.settings (default: phone.properties in the
// localmsg.dir directory, see stub.nokia.mid.s40.io.Connector), looked at again every second.
package stub.nokia.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class PhoneSettings implements Runnable {
    interface Listener {
        void changed(String key, String value);
    }

    private final File file;
    private final Properties defaults = new Properties();
    private Properties current = new Properties();
    private long modified = -1;
    private final java.util.List<Listener> listeners = new java.util.ArrayList<Listener>();

    PhoneSettings() {
        String path = System.getProperty("phone.settings");
        if (path == null) {
            String dir = System.getProperty("localmsg.dir", new File(System.getProperty("java.io.tmpdir"), "localmsg").getPath());
            path = new File(dir, "phone.properties").getPath();
        }
        file = new File(path);
        defaults.setProperty("network_status", "Home");
        defaults.setProperty("language", "en");
        defaults.setProperty("flight_mode", "Disabled");
        defaults.setProperty("power_saving", "Disabled");
        defaults.setProperty("application_tone", "Enabled");
        defaults.setProperty("ringing_tone", "");
        load();
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
    }

    synchronized String get(String key) {
        return current.getProperty(key, defaults.getProperty(key));
    }

    synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    private synchronized Properties load() {
        Properties old = current;
        Properties loaded = new Properties();
        modified = file.lastModified();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    loaded.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("phone settings: " + e);
            }
        }
        current = loaded;
        return old;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (file.lastModified() == modified) {
                continue;
            }
            Properties old = load();
            for (Object k : defaults.keySet()) {
                String key = (String) k;
                String was = old.getProperty(key, defaults.getProperty(key));
                String now = get(key);
                if (!was.equals(now)) {
                    Listener[] ls;
                    synchronized (this) {
                        ls = listeners.toArray(new Listener[0]);
                    }
                    for (Listener l : ls) {
                        l.changed(key, now);
                    }
                }
            }
        }
    }
}
