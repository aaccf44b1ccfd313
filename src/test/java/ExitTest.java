/*
 * Checks the two ways the game ends: from the main menu, where back or the Exit item raises the
 * quit prompt (state 30) and Yes reaches state 38 with the loop thread gone, and from the phone
 * destroying the MIDlet at the language list (state 4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /**
     * Waits for the prompt and gives it time to appear before reading its title.
     */
    static void prompt() throws Exception {
        Phone.waitFor(30);
        Thread.sleep(400);
        assertEquals("QUIT THE GAME?", Phone.get("MenuScreen", "titleText"));
    }

    @Test
    public void backOnTheMainMenuAndExitAskThenTheGameEnds() throws Exception {
        Phone.start("town.jad");
        Phone.waitFor(30);
        Phone.press(-5);
        Phone.waitFor(18);
        Thread.sleep(500);
        // back asks; No stays
        Phone.press(-8);
        prompt();
        // Fire on the prompt's first item, No, returns to the main menu (state 18).
        Phone.press(-5);
        Phone.waitFor(18);
        Thread.sleep(500);
        // Exit, the last item, asks; Yes ends the game
        Phone.press(-3);
        Phone.press(-5);
        prompt();
        // Down moves to Yes before fire, as CareerTest.toMenu does.
        Phone.press(-2);
        Phone.press(-5);
        Thread.sleep(500);
        assertEquals(38, Phone.state());
        assertNull(Phone.get("Main", "loopThread"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void thePhoneEndsTheGameAtItsLanguageList() throws Exception {
        Phone.start(Phone.jad("Glu-Locale: multi"));
        Phone.waitFor(4);
        // no sound loaded yet
        assertNull(Phone.get("SoundPlayer", "players"));
        // The phone's own destroy call, not a key press, must still end the loop.
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        assertNull(Phone.get("Main", "loopThread"));
    }
}
