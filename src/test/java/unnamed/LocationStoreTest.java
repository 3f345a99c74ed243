/*
 * Tests how LocationStore keeps places, as BlockedContact values, in the landmark store.
 * phoneWithLandmarks sets the location API version and a temporary landmark folder, starts the
 * emulated device and points IoUtils at the private folder. noPlaces empties the store before each
 * test. The tests cover saving and sorted reading, the own flag after a removal, syncLandmarks
 * matching shared places, and leaving an unreadable locations.dat unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Own places kept in the phone's landmark store (JSR-179, the stand-in of stubs/). */
public class LocationStoreTest {
    @BeforeClass
    public static void phoneWithLandmarks() throws Exception {
        // LocationStore reads this property when its class is loaded, so it must be set before any
        // use of LocationStore.
        System.setProperty("microedition.location.version", "1.0");
        File dir = Files.createTempDirectory("landmarks").toFile();
        // A fresh temporary folder on each run, so landmarks left by earlier runs are not seen.
        System.setProperty("stub.landmarks.dir", dir.getPath());
        // MiscUtil sorts the places; it needs an emulated device
        TestDevice.start();
        // which places are own ones is kept in the private folder
        MidletRunner.prepare();
        // The private folder becomes the default prefix of the paths IoUtils uses.
        IoUtils.defaultPrefix = System.getProperty("fileconn.dir.private");
    }

    @Before
    public void noPlaces() {
        // loadLocations(false) returns all places, not only own ones. Each place is removed, then
        // the own list is cleared.
        Vector places = LocationStore.loadLocations(false);
        for (int i = 0; i < places.size(); i++) {
            LocationStore.removeLocation((BlockedContact) places.elementAt(i));
        }
        LocationStore.clearLocations();
    }

    @Test
    public void savedPlacesAreReadBackSortedByName() {
        assertEquals(2, LocationStore.saveLocation(place("Office", 60.1699f, 24.9384f)));
        assertEquals(2, LocationStore.saveLocation(place("Beach", 60.1520f, 24.8790f)));
        assertEquals(2, LocationStore.saveLocation(place("Cafe", 60.1650f, 24.9420f)));

        // The places come back sorted by name (Beach, Cafe, Office), though they were saved as
        // Office, Beach, Cafe.
        Vector places = LocationStore.loadSortedLocations();
        assertEquals(3, places.size());
        assertEquals("Beach", ((BlockedContact) places.elementAt(0)).name);
        assertEquals("Cafe", ((BlockedContact) places.elementAt(1)).name);
        assertEquals("Office", ((BlockedContact) places.elementAt(2)).name);
        // Floats are compared with a tolerance of 1e-4.
        assertEquals(60.1520f, ((BlockedContact) places.elementAt(0)).latitude, 1e-4f);
    }

    @Test
    public void placeSavedAfterARemovalIsKeptAsOwn() {
        LocationStore.saveLocation(place("Office", 60.1699f, 24.9384f));
        BlockedContact beach = place("Beach", 60.1520f, 24.8790f);
        LocationStore.saveLocation(beach);
        assertTrue(LocationStore.removeLocation(beach));
        BlockedContact cafe = place("Cafe", 60.1650f, 24.9420f);
        // Only Cafe is marked stored before it is saved, so once Beach is removed the own list
        // holds Cafe alone and not Office.
        cafe.stored = true;
        LocationStore.saveLocation(cafe);

        Vector own = LocationStore.loadLocations(true);
        assertEquals(1, own.size());
        assertEquals("Cafe", ((BlockedContact) own.elementAt(0)).name);
    }

    @Test
    public void sharedPlacesFindTheirLandmarksPastOneOfAnUnknownName() {
        LocationStore.saveLocation(place("Office", 60.1699f, 24.9384f));
        Vector shared = new Vector();
        shared.addElement(place("Harbour", 60.1921f, 24.9458f));
        shared.addElement(place("Office", 60.1699f, 24.9384f));
        // Harbour has no matching landmark; syncLandmarks must keep going past it and still set
        // the landmark of Office at index 1.
        LandmarkStorage.syncLandmarks(shared);
        assertNotNull(((BlockedContact) shared.elementAt(1)).landmark);
    }

    @Test
    public void placesFileThatCannotBeReadIsNotWrittenOver() throws Exception {
        // without JSR-179 the places are kept in locations.dat: LocationStore looks once, when loaded
        System.clearProperty("microedition.location.version");
        // Defines LocationStore again from target/classes so that its class initialization runs
        // again with the property cleared. All other classes are delegated to the parent loader.
        ClassLoader phone = new ClassLoader(LocationStoreTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.LocationStore")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(new File("target/classes/unnamed/LocationStore.class").toPath());
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Method save = Class.forName("unnamed.LocationStore", true, phone).getMethod("saveLocation", BlockedContact.class);
        // Restored right after the new class has been initialized, so the other tests keep
        // JSR-179.
        System.setProperty("microedition.location.version", "1.0");
        // five places announced, none there to read
        File stored = new File(System.getProperty("user.home"), ".microemulator/filesystem/C:/private/locations.dat");
        // Written straight into the emulator's file system under the user.home that
        // MidletRunner.prepare set.
        Files.write(stored.toPath(), new byte[] {0, 0, 0, 5});
        // The reflective call returns a boxed byte: -1 for this save. The file must still hold the
        // same four bytes afterwards.
        assertEquals((byte) -1, save.invoke(null, place("Office", 60.1699f, 24.9384f)));
        assertArrayEquals(new byte[] {0, 0, 0, 5}, Files.readAllBytes(stored.toPath()));
    }

    private static BlockedContact place(String name, float latitude, float longitude) {
        // Only the name and the coordinates are set; the other three floats are NaN and the last
        // argument is null.
        return new BlockedContact(name, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, null);
    }
}
