package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.nokia.mid.appl.yukon.Local;

/** The texts of the string table resource and the filling in of their parameters. */
public class LocalTest {

    @Test
    public void textsTakeTheirParameters() {
        assertEquals("Delete Bob?", Local.a(52, new String[] {"Bob"}));
        assertEquals("Hi! I chat with Messenger. Get Messenger for your phone too.",
                Local.formatText(172, new String[] {"Messenger", "Messenger"}));
        assertEquals("Create account 2/5", LocalStrings.getLocalized(248, new String[] {"2", "5"}));
        assertEquals("away (at Home)", Local.a(Local.a(Local.a(103), "%1U", "Home"), "%0U", "away"));
    }

    @Test
    public void textsKeepTheColonsAfterTheirNumber() {
        assertEquals("DD/MM/YYYY HH:mm", LocalStrings.getLocalized(49));
        assertEquals(3, StringTable.getInstance().getDecimalInt("cv_top_bar_margin"));
    }
}
