/*
 * Opens More games from the main menu with upsell turned on in a JAD built by Phone.jad, and
 * checks the two outcomes: with Glu-Wap-Type 2 a confirmation leads to a platform request for the
 * URL and the game ending, otherwise a message page shows the URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** More games: Glu-Upsell-Enabled with a URL on this machine; Glu-Wap-Type 2 opens it, others show it. */
public class UpsellTest {

    static final String URL = "http://127.0.0.1/";

    // answers the sound prompt and picks More games, the third item of the main menu
    static void moreGames(String jad) throws Exception {
        Phone.start(jad);
        Phone.waitFor(30);
        Phone.press(-5);
        Phone.waitFor(18);
        Thread.sleep(500);
        // Two rights move to the third item; the assert checks it reads More games before fire
        // picks it.
        Phone.press(-4);
        Phone.press(-4);
        assertEquals("More games", Phone.call("MenuScreen", "getSelectedText"));
        Phone.press(-5);
    }

    @Test
    public void confirmThenTheUrlGoesToThePhoneAndTheGameEnds() throws Exception {
        final Vector<String> requests = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        moreGames(Phone.jad("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: " + URL, "Glu-Wap-Type: 2"));
        Phone.waitFor(30);
        Thread.sleep(400);
        assertEquals("GET MORE GAMES NOW?", Phone.get("MenuScreen", "titleText"));
        Phone.press(-2);
        Phone.press(-5);
        Thread.sleep(500);
        assertEquals(38, Phone.state());
        assertTrue(requests.toString(), requests.contains("MIDlet requests that the device handle the following URL: " + URL));
        // The emulator no longer holds this game as its current MIDlet, so the game has ended.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void otherwiseItsMessageShowsTheUrl() throws Exception {
        moreGames(Phone.jad("Glu-Upsell-Enabled: true", "Glu-Upsell-URL: " + URL));
        Phone.waitFor(35);
        assertEquals("Find more games here:\n" + URL, Phone.get("MessagePanel", "text"));
        // The right soft key leaves the message page for the main menu.
        Phone.press(-7);
        Phone.waitFor(18);
    }
}
