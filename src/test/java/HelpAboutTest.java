/*
 * Opens Help and About from the main menu and reads their text from MessagePanel. Help's text
 * scrolls with down and up, and About's second line carries the MIDlet-Version given in the jad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    static String text() throws Exception {
        return (String) Phone.get("MessagePanel", "text");
    }

    static int scrolled() throws Exception {
        return ((Integer) Phone.get("MessagePanel", "scrollIndex")).intValue();
    }

    @Test
    public void helpAndAboutOpenAndScrollAboutShowsTheJadVersion() throws Exception {
        Phone.start(Phone.jad("MIDlet-Version: 2.3.4"));
        Phone.waitFor(30);
        Phone.press(-5);
        Phone.waitFor(18);
        Thread.sleep(500);
        // Help: fourth item of the main menu
        for (int i = 0; i < 3; ++i) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.waitFor(25);
        assertTrue(text(), text().startsWith("Build houses on your lots"));
        // Each down scrolls one line and up scrolls one back, so two downs then an up leave
        // scrollIndex at 1.
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(2, scrolled());
        Phone.press(-1);
        assertEquals(1, scrolled());
        // -7, PAUSE in CareerTest, leaves the text for the main menu.
        Phone.press(-7);
        Phone.waitFor(18);
        // About: the next item
        Thread.sleep(500);
        Phone.press(-4);
        Phone.press(-5);
        Phone.waitFor(26);
        assertTrue(text(), text().startsWith("Town Builder\nVersion 2.3.4\n"));
    }
}
