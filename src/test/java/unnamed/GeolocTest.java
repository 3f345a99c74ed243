package unnamed;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The own position sent to a contact as XEP-0080 geoloc, through the Prosody of bin/services.sh. */
public class GeolocTest {
    private XmppTestClient alice;
    private XmppTestClient bob;

    @BeforeClass
    public static void startEmulator() throws Exception {
        TestDevice.start();
    }

    @After
    public void signOut() {
        if (alice != null) {
            alice.close();
        }
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void positionSentByOneAccountArrivesAtTheOtherAsGeoloc() throws Exception {
        alice = XmppTestClient.signIn("alice");
        bob = XmppTestClient.signIn("bob");
        bob.sendPresence(8);
        GeoLocation position = new GeoLocation();
        position.put("lat", "60.1699");
        position.put("lon", "24.9384");
        position.put("description", "Office");
        alice.session.addItem("bob@localhost", position, "Here I am");
        bob.await("location alice@localhost 60.1699 24.9384 Office");
    }
}
