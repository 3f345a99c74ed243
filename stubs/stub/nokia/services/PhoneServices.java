// Stand-in for the phone's services that the program reaches over the local message protocol:
// starts them all in this process (nokia.phonebook, nokia.phone-status, nokia.ui-status,
// nokia.active-standby, nokia.sa.service-registry and the image processing service registered in it)
// and runs until stopped. bin/services.sh starts it.
package stub.nokia.services;

public final class PhoneServices {
    private PhoneServices() {
    }

    public static void main(String[] args) throws Exception {
        PhoneSettings settings = new PhoneSettings();
        new Registry().start();
        new Phonebook().start();
        new PhoneStatus(settings).start();
        new UiStatus(settings).start();
        new ActiveStandby().start();
        ImageProcessing images = new ImageProcessing();
        images.start();
        images.register();
        System.out.println("phone services started");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
