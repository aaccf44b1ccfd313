/*
 * Launches the game on the emulated phone through Phone's helpers and checks the start-up paths up
 * to the main menu, state 18. The first test answers the sound prompt (state 30), notes each page
 * state it passes, and checks their order, the sound flag, the menu items and the title music. The
 * second starts with a multi locale, so the language list comes first and its one language leads
 * on to the sound prompt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundPromptThenLogoSplashAndMainMenu() throws Exception {
        Phone.start("town.jad");
        Phone.waitFor(30);
        // Down then fire answers the sound prompt; the test later expects sound to be on.
        Phone.press(-2);
        Phone.press(-5);
        // the pages on the way: logo (9-11), loading (12), wipe (13), splash (14)
        Vector<Integer> seen = new Vector<Integer>();
        long end = System.currentTimeMillis() + 15000;
        // Each state is kept once, in first-seen order, so indexOf gives the order of arrival; a
        // page never seen gives -1 and breaks the chain of comparisons below.
        while (Phone.state() != 18 && System.currentTimeMillis() < end) {
            if (!seen.contains(Phone.state())) {
                seen.addElement(Phone.state());
            }
            Thread.sleep(10);
        }
        Phone.waitFor(18);
        assertTrue(seen.toString(), seen.indexOf(9) < seen.indexOf(12) && seen.indexOf(12) < seen.indexOf(13)
                && seen.indexOf(13) < seen.indexOf(14) && seen.indexOf(9) >= 0);
        assertEquals(Boolean.TRUE, Phone.get("SoundPlayer", "soundEnabled"));
        assertArrayEquals(new String[] {"Play", "Expert", "Options", "Help", "About", "Exit"},
                (String[]) Phone.get("GameController", "mainMenuItems"));
        // the title music is the player started last
        Thread.sleep(300);
        Object music = ((Hashtable) Phone.get("SoundPlayer", "players")).get(0x0B000100);
        assertNotNull(music);
        assertEquals(music, Phone.get("SoundPlayer", "currentPlayer"));
    }

    @Test
    public void languageListFirstWhenTheLocaleIsMulti() throws Exception {
        Phone.start(Phone.jad("Glu-Locale: multi"));
        Phone.waitFor(4);
        assertEquals(Boolean.TRUE, Phone.get("ListMenu", "active"));
        assertArrayEquals(new String[] {"en"}, (String[]) Phone.get("ListMenu", "items"));
        Phone.press(-5);
        Phone.waitFor(30);
        assertEquals(0, Phone.get("ResourceLoader", "currentGroupIndex"));
        assertEquals("Enable sound?", Phone.get("ListMenu", "title"));
    }
}
