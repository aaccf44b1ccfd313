/*
 * Plays the trial build through Phone's helpers and checks what its limits do: the upgrade item on
 * the main menu, the trial information before a level, the play count kept across a restart, the
 * time and play limits ending at the upgrade prompt, and Expert mode refused. The static helpers
 * share one key path: sound prompt, start-up pages skipped, main menu, then Play trial and a
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The trial (trial.jad: Glu-Demo-Enabled, 3 plays, 600 s, the tutorial and 1 level, Glu-Wap-Type 2). */
public class TrialTest {

    /**
     * The upgrade address the tests expect the game to hand to the phone.
     */
    static final String URL = "http://127.0.0.1/upgrade";

    // waits for a menu state and for its menu to settle
    static void menu(int state) throws Exception {
        Phone.waitFor(state);
        // Half a second lets the menu settle so the next keys land on its items.
        Thread.sleep(500);
    }

    // sound off, the logo and the splash pages skipped with the fire key as a player may
    static void toMainMenu() throws Exception {
        menu(30);
        Phone.press(-5);
        long end = System.currentTimeMillis() + 10000;
        for (int s; (s = Phone.state()) != 18 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Fire skips the logo, wipe and splash pages, 9 to 14, but not 12, the loading page;
            // the loop gives up after 10 s and menu(18) then waits on.
            if (s >= 9 && s <= 14 && s != 12) {
                Phone.press(-5);
            }
        }
        menu(18);
    }

    // main menu item 1 (Play trial), then level 1 on the level map (or Continue, once a game is saved)
    static void playTrial() throws Exception {
        // Right moves from item 0, Get full game, to item 1; the second fire after the pause picks
        // on the level map.
        Phone.press(-4);
        Phone.press(-5);
        Thread.sleep(500);
        Phone.press(-5);
    }

    static String prompt() throws Exception {
        return (String) Phone.get("MessagePanel", "text");
    }

    @Test
    public void mainMenuOffersTheFullGameThroughTheDemoUrl() throws Exception {
        final Vector<String> requests = new Vector<String>();
        // The emulator reports each platform request as a message, so collecting their texts shows
        // the URL handed to the phone.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        Phone.start("trial.jad");
        toMainMenu();
        String[] items = (String[]) Phone.get("GameController", "mainMenuItems");
        assertEquals("Get full game", items[0]);
        assertEquals("Play trial", items[1]);
        Phone.press(-5);
        menu(30);
        assertEquals("Get the full game?", Phone.get("MenuScreen", "messageText"));
        // Down then fire accepts the confirmation, which ends at state 38.
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(38);
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.contains("MIDlet requests that the device handle the following URL: " + URL));
    }

    @Test
    public void trialInformationBeforeALevelAndAPlayCountedAcrossARestart() throws Exception {
        Phone.start("trial.jad");
        toMainMenu();
        playTrial();
        Phone.waitFor(31);
        assertTrue(prompt(), prompt().contains("600 seconds"));
        assertTrue(prompt(), prompt().contains("Plays left: 3"));
        assertTrue(prompt(), prompt().contains("first 4 levels"));
        Phone.press(-5);
        Phone.waitFor(101);
        // A restart keeps the stored trial data, so the count drops from 3 to 2.
        Phone.restart();
        toMainMenu();
        playTrial();
        Phone.waitFor(31);
        assertTrue(prompt(), prompt().contains("Plays left: 2"));
    }

    @Test
    public void timeAndPlaysRunOutToTheUpgradePrompt() throws Exception {
        // trial.jad's trial with one play
        Phone.start(Phone.jad("Glu-Wap-Type: 2", "Glu-Demo-Enabled: true", "Glu-Demo-URL: " + URL,
                "Glu-Demo-Play-Limit: 1", "Glu-Demo-Time-Limit: 600000", "Glu-Demo-Game-Limit: 1"));
        toMainMenu();
        playTrial();
        Phone.waitFor(31);
        Phone.press(-5);
        Phone.waitFor(101);
        // the trial's minutes pass
        Phone.set("DemoMode", "timeUsed", Phone.get("DemoMode", "timeLimit"));
        menu(30);
        assertEquals("Your trial time is up. Get the full game to play on.", Phone.get("MenuScreen", "messageText"));
        assertEquals(URL, Phone.get("GameController", "pendingText"));
        assertEquals(36, Phone.get("GameController", "confirmState"));
        Phone.press(-5);
        Phone.waitFor(18);
        // The one allowed play was spent before the restart, so picking Play trial now meets the
        // plays limit.
        Phone.restart();
        toMainMenu();
        playTrial();
        menu(30);
        assertEquals("Your trial plays are used up. Get the full game to play on.", Phone.get("MenuScreen", "messageText"));
        assertEquals(URL, Phone.get("GameController", "pendingText"));
        assertEquals(36, Phone.get("GameController", "confirmState"));
    }

    @Test
    public void expertModeAnswersWithTheTrialMessage() throws Exception {
        Phone.start("trial.jad");
        toMainMenu();
        // Two rights then fire pick item 2, Expert, which the trial answers with its message at
        // state 54.
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        Phone.waitFor(54);
        assertEquals("Expert mode is not part of the trial.", prompt());
    }
}
