/*
 * Initializes MicroEmulator's headless default device once per JVM. start returns early when
 * DeviceFactory already has a device; otherwise it reaches the Common inside a fresh Headless by
 * reflection and calls initParams with no arguments and the default device entry.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's headless default device, which classes such as MiscUtil need when loaded. */
final class TestDevice {
    /**
     * Being synchronized keeps two concurrent callers from both passing the null check.
     */
    static synchronized void start() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        common.initParams(new ArrayList(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }
}
