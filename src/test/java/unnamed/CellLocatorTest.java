/*
 * Checks CellLocator against the SUPL server named by the supl-server-url JAD property. A known
 * cell ID resolves to a position, and looking it up again returns 0 where the first lookup
 * returned 1. An unknown cell gives -1 and no position. RadioMeasure's accuracy at confidence 0
 * must match a fixed value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Locating the serving cell through the SUPL server of supl-server-url (the stand-in of bin/services.sh). */
public class CellLocatorTest {
    private CellLocator locator;

    /** RadioMeasure compares cells with MiscUtil, which needs an emulated device. */
    @BeforeClass
    public static void startEmulator() throws Exception {
        TestDevice.start();
    }

    @Before
    public void setUp() throws IOException {
        // Built fresh for each test, so one test's cached position cannot answer another. The
        // network properties are reset here too, which undoes the GPRS bearer that
        // cellIsLocatedOverPlainGprs sets.
        locator = new CellLocator(4, MidletRunner.jadProperty("supl-server-url"));
        System.setProperty("com.nokia.mid.imsi", "244051234567890");
        System.setProperty("com.nokia.midp.impl.isa.network.databearer", "EGPRS");
        System.setProperty("com.nokia.mid.networkID", "24405");
        System.setProperty("com.nokia.mid.lac", "4200");
    }

    @Test
    public void knownCellIsLocatedAndThenAnsweredFromTheCache() {
        System.setProperty("Cell-ID", "12345");
        assertEquals(1, locator.locate(true));
        assertEquals(60.1699, locator.current().getLatitude(), 1e-5);
        assertEquals(24.9384, locator.current().getLongitude(), 1e-5);
        assertEquals(0, locator.locate(true));
    }

    @Test
    public void cellIsLocatedOverPlainGprs() {
        System.setProperty("com.nokia.midp.impl.isa.network.databearer", "GPRS");
        System.setProperty("Cell-ID", "12345");
        assertEquals(1, locator.locate(true));
        assertEquals(60.1699, locator.current().getLatitude(), 1e-5);
    }

    @Test
    public void signalWithTheFirstTableIndexIsFinite() {
        RadioMeasure measure = new RadioMeasure();
        measure.uncertainty = 10;
        measure.confidence = 0;
        // 10 * (1.1^10 - 1), unscaled
        assertEquals(15.937f, measure.getAccuracy(), 1e-3f);
    }

    @Test
    public void unknownCellFails() {
        System.setProperty("Cell-ID", "54321");
        // The server cannot place cell 54321, so locate reports -1 and current() stays null.
        assertEquals(-1, locator.locate(true));
        assertNull(locator.current());
    }
}
