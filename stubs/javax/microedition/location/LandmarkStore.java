/*
 * Stand-in for JSR-179 javax.microedition.location.LandmarkStore: the phone's landmark database.
 * Each store is kept in a text file, one landmark a line (id, latitude, longitude, altitude,
 * horizontal and vertical accuracy, name, description; tab-separated), in the folder the system
 * property stub.landmarks.dir names (default target/stubs): landmarks.txt for the default store,
 * landmarks-NAME.txt for a named one.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LandmarkStore {
    private static final Hashtable stores = new Hashtable();

    private final File file;
    private final int storeId;
    private final Vector landmarks = new Vector();
    private int nextId = 1;

    private LandmarkStore(File file, int storeId) {
        this.file = file;
        this.storeId = storeId;
    }

    public static synchronized LandmarkStore getInstance(String storeName) {
        String key = storeName == null ? "" : storeName;
        LandmarkStore store = (LandmarkStore) stores.get(key);
        if (store == null) {
            File dir = new File(System.getProperty("stub.landmarks.dir", "target/stubs"));
            String fileName = storeName == null ? "landmarks.txt" : "landmarks-" + storeName + ".txt";
            store = new LandmarkStore(new File(dir, fileName), stores.size());
            try {
                store.load();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + store.file + ": " + e);
            }
            stores.put(key, store);
        }
        return store;
    }

    /** Landmarks of the category (null: all) with the name (null: any); null when none matches. */
    public synchronized Enumeration getLandmarks(String category, String name) throws IOException {
        Vector found = new Vector();
        for (int i = 0; i < landmarks.size(); i++) {
            Landmark landmark = (Landmark) landmarks.elementAt(i);
            if (name == null || name.equals(landmark.getName())) {
                found.addElement(landmark);
            }
        }
        return found.isEmpty() ? null : found.elements();
    }

    /** Adds the landmark; one this store already holds is not added again, only written anew. */
    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        if (!landmarks.contains(landmark)) {
            landmark.id = nextId++;
            landmarks.addElement(landmark);
        }
        save();
    }

    public synchronized void updateLandmark(Landmark landmark) throws IOException {
        if (!landmarks.contains(landmark)) {
            throw new IllegalArgumentException("landmark is not in this store");
        }
        save();
    }

    /** Removes the landmark; one this store does not hold is left alone. */
    public synchronized void deleteLandmark(Landmark landmark) throws IOException {
        if (landmarks.removeElement(landmark)) {
            landmark.id = -1;
            save();
        }
    }

    /** What com.nokia.mid.s40.location.LocationUtil reads: the id this store gave the landmark. */
    public static int idOf(Landmark landmark) {
        return landmark.id;
    }

    /** What com.nokia.mid.s40.location.LocationUtil reads: the id of this store on the phone. */
    public int getStoreId() {
        return storeId;
    }

    private void load() throws IOException {
        if (!file.exists()) {
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 8) {
                    continue;
                }
                Landmark landmark = new Landmark(f[6], f[7].length() == 0 ? null : f[7],
                        new QualifiedCoordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                                Float.parseFloat(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5])), null);
                landmark.id = Integer.parseInt(f[0]);
                nextId = Math.max(nextId, landmark.id + 1);
                landmarks.addElement(landmark);
            }
        } finally {
            in.close();
        }
    }

    private void save() throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            for (int i = 0; i < landmarks.size(); i++) {
                Landmark l = (Landmark) landmarks.elementAt(i);
                QualifiedCoordinates c = l.getQualifiedCoordinates();
                out.print(l.id + "\t" + c.getLatitude() + "\t" + c.getLongitude() + "\t" + c.getAltitude()
                        + "\t" + c.getHorizontalAccuracy() + "\t" + c.getVerticalAccuracy() + "\t");
                out.print(l.getName() + "\t" + (l.getDescription() == null ? "" : l.getDescription()) + "\n");
            }
        } finally {
            out.close();
        }
    }
}
