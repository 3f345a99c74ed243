package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.appl.yukon.Local;

/**
 * The texts of the string table resource and the filling in of their parameters; the text, stream
 * and storage helpers around them.
 */
public class LocalTest {
    @BeforeClass
    public static void device() throws Exception {
        // MiscUtil needs an emulated device when loaded
        TestDevice.start();
    }

    @Test
    public void textsTakeTheirParameters() {
        // Parameter 0 of text 52 is filled with the first array element, giving "Delete Bob?".
        assertEquals("Delete Bob?", Local.a(52, new String[] {"Bob"}));
        assertEquals("Hi! I chat with Messenger. Get Messenger for your phone too.",
                Local.formatText(172, new String[] {"Messenger", "Messenger"}));
        assertEquals("Create account 2/5", LocalStrings.getLocalized(248, new String[] {"2", "5"}));
        // Text 103 holds the placeholders %1U and %0U, filled one call at a time: %1U becomes
        // "Home", then %0U becomes "away", giving "away (at Home)".
        assertEquals("away (at Home)", Local.a(Local.a(Local.a(103), "%1U", "Home"), "%0U", "away"));
    }

    @Test
    public void textsKeepTheColonsAfterTheirNumber() {
        // Only the colon after the text's number separates it from the text, so the colon in
        // "HH:mm" stays part of the value.
        assertEquals("DD/MM/YYYY HH:mm", LocalStrings.getLocalized(49));
        assertEquals(3, StringTable.getInstance().getDecimalInt("cv_top_bar_margin"));
    }

    @Test(timeout = 10000)
    public void textHelpersTakeEveryCharacterAndEmptyInput() {
        assertEquals("a#23\u0100", MiscUtil.escapeWithHash("a#\u0100", new char[] {'#', '\u0100'}, '#'));
        // An empty array gives an empty string, not a lone separator.
        assertEquals("", ResourceUtil.joinChars(new char[0], " "));
    }

    @Test
    public void timestampWithoutFractionHasNoMilliseconds() {
        // 2007-11-16T07:38:50Z is 13833 days plus 27530 s after the epoch, which is 1195198730 s.
        // With no fraction, the last three digits stay 000.
        assertEquals(1195198730000L, MiscUtil.parseDate("2007-11-16T07:38:50Z"));
    }

    @Test
    public void phoneWithoutNetworkIdIsNotOnItsHomeNetwork() {
        // setProperty returns the earlier value, so the finally block can put it back or clear it
        // for the other tests.
        String mnc = System.setProperty("com.nokia.mid.mnc", "05");
        try {
            assertFalse(MiscUtil.isSameNetwork());
        } finally {
            if (mnc == null) System.clearProperty("com.nokia.mid.mnc"); else System.setProperty("com.nokia.mid.mnc", mnc);
        }
    }

    @Test
    public void keyPutAgainKeepsOnePlaceInTheOrder() {
        OrderedHashtable table = new OrderedHashtable();
        // The second put of the same key must not add it to the order again. Otherwise one copy
        // would stay after the remove and keys would not be null.
        table.putOrdered("1", "a", true);
        table.putOrdered("1", "b", true);
        table.remove("1");
        assertNull(table.keys);
    }

    @Test
    public void base64DecodesGroupsAfterPaddingAndReportsAFailedClose() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(bytes, 512);
        // Two padded groups in one write: "YQ==" is "a" and "YWI=" is "ab". Char by char, "YQ=="
        // then "Yw==" add "a" and "c", giving "aabac" in all.
        decoder.writeChars("YQ==YWI=".toCharArray(), 0, 8);
        for (int i = 0; i < 8; i++) decoder.writeChar("YQ==Yw==".charAt(i));
        decoder.flush();
        assertEquals("aabac", bytes.toString());

        // Every write fails here, so the decoded byte held in the 512-char buffer can only fail on
        // close, and close must throw.
        decoder = new Base64OutputStream(new OutputStream() {
            public void write(int b) throws IOException { throw new IOException("full"); }
        }, 512);
        decoder.writeChars("YQ==".toCharArray(), 0, 4);
        try {
            decoder.close();
            fail("the lost byte is reported");
        } catch (IOException expected) {
        }
    }

    @Test
    public void base64EncoderWritesItsLastGroupOnClose() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Base64EncoderStream encoder = new Base64EncoderStream(new OutputStreamWriter(text), 4096);
        // Two bytes are less than a group of three, so nothing is written until close pads them to
        // "YWI=".
        encoder.write("ab".getBytes());
        encoder.close();
        assertEquals("YWI=", text.toString());
    }

    @Test(timeout = 10000)
    public void recordOffsetPastTheEndOfTheFileFails() throws Exception {
        // skipFully is private and is reached by reflection. Its exception comes wrapped in
        // InvocationTargetException. Skipping 5 of 2 bytes must end in EOFException, not loop on
        // skip returning 0.
        Method skipFully = PersistentStore.class.getDeclaredMethod("skipFully", java.io.InputStream.class, int.class);
        skipFully.setAccessible(true);
        try {
            skipFully.invoke(null, new ByteArrayInputStream(new byte[2]), 5);
            fail("skipped past the end");
        } catch (InvocationTargetException e) {
            assertEquals(EOFException.class, e.getCause().getClass());
        }
    }

    @Test(timeout = 10000)
    public void chatHistoryThatFailsToOpenIsReportedAndReleased() {
        String prefix = IoUtils.defaultPrefix;
        // A folder that does not exist, so the history cannot open.
        IoUtils.defaultPrefix = "file:///C:/no-such-folder/";
        try {
            Session chat = new Session("h@localhost", "c@localhost");
            // The second begin must fail the same way: a failed open is released, not left
            // half-begun.
            for (int i = 0; i < 2; i++) {
                try {
                    chat.begin();
                    fail("the history is not open");
                } catch (IllegalStateException expected) {
                }
            }
        } finally {
            // defaultPrefix is static, so it is put back for the other tests.
            IoUtils.defaultPrefix = prefix;
        }
    }
}
