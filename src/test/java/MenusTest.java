import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

    /** A later start, with the record store kept. */
    private static Phone restart() throws Throwable {
        Phone phone = Phone.start();
        phone.waitCode(12, 20000);
        phone.frames(3);
        return phone;
    }

    /** Options: rows wrap, OK saves the change and loads the chosen language; Back keeps it. */
    @Test
    public void optionsAreSavedAndShownOnNextStart() throws Throwable {
        Phone.clearStore();
        Phone phone = Phone.start();
        phone.waitCode(21, 20000);
        phone.key(Phone.LEFT);
        // LEFT on the first row gives 2.
        assertEquals(2, phone.state()[244]);
        phone.key(Phone.DOWN);
        phone.keys(Phone.RIGHT, 4);
        assertEquals(1, phone.state()[245]);
        phone.key(Phone.DOWN);
        phone.key(Phone.RIGHT);
        phone.key(Phone.SOFT1);
        phone.waitCode(12, 10000);
        String[] strings = (String[]) phone.field("strings");
        // OK reloads the strings, so the chosen language is in use before any restart.
        assertEquals("Chargement...", strings[4]);
        phone = restart();
        assertEquals(2, phone.state()[4368]);
        // The third title item opens Options.
        phone.keys(Phone.DOWN, 2);
        phone.key(Phone.FIRE);
        phone.waitCode(21, 5000);
        phone.frames(2);
        byte[] s = phone.state();
        assertEquals(2, s[244]);
        assertEquals(1, s[245]);
        assertEquals(1, s[246]);
        // This change is made and then left with Back; the next start shows 3 in slot 4364.
        phone.key(Phone.RIGHT);
        phone.key(Phone.SOFT2);
        phone.waitCode(12, 5000);
        assertEquals(3, restart().state()[4364]);
    }

    /** Help: scrolls a line, turns pages, goes back to the title and quits from the right key. */
    @Test
    public void helpScrollsTurnsPagesAndQuits() throws Throwable {
        Phone phone = Phone.title();
        // The fourth title item opens Help.
        phone.keys(Phone.DOWN, 3);
        phone.key(Phone.FIRE);
        phone.waitCode(22, 5000);
        phone.frames(2);
        String[][] help = (String[][]) phone.field("helpText");
        assertTrue(help[0].length >= 9 && help[2].length >= 9);
        phone.key(Phone.DOWN);
        assertEquals(1, phone.field("helpTopLine"));
        phone.key(Phone.RIGHT);
        // A new page starts at its top line.
        assertEquals(1, phone.field("helpPage"));
        assertEquals(0, phone.field("helpTopLine"));
        phone.key(Phone.LEFT);
        assertEquals(0, phone.field("helpPage"));
        phone.key(Phone.SOFT1);
        phone.waitCode(12, 5000);
        phone.frames(3);
        phone.key(Phone.FIRE);
        phone.waitCode(22, 5000);
        phone.key(Phone.SOFT2);
        phone.frames(3);
        assertTrue(phone.destroyed());
    }

    /** Exit on the title saves the settings and the sound switch, and destroys the MIDlet. */
    @Test
    public void exitSavesAndDestroys() throws Throwable {
        Phone phone = Phone.title();
        // A pretend saved match; exit clears it, as the check after the restart shows.
        phone.state()[4371] = 1;
        phone.key(Phone.STAR);
        assertEquals(1, phone.state()[26]);
        phone.key(Phone.SOFT1);
        phone.frames(3);
        assertTrue(phone.destroyed());

        phone = restart();
        assertEquals(1, phone.state()[26]);
        assertEquals(0, phone.state()[4371]);
        // Sound goes back on before quitting, and that is saved too.
        phone.key(Phone.STAR);
        phone.key(Phone.SOFT1);
        phone.frames(3);
    }

    /** The sound key switches sound off and on again, keeping the title music to restart. */
    @Test
    public void soundKeySwitchesSound() throws Throwable {
        Phone phone = Phone.title();
        assertEquals(0, phone.state()[26]);
        phone.key(Phone.STAR);
        assertEquals(1, phone.state()[26]);
        // While sound is off, the title player slot is empty; state[4357] keeps which music to
        // restart.
        assertNull(((Object[]) phone.field("players"))[5]);
        phone.key(Phone.STAR);
        assertEquals(0, phone.state()[26]);
        assertEquals(5, phone.state()[4357]);
        phone.stop();
    }
}
