import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.util.Vector;

import org.junit.Test;

/**
 * Playing a level: winning and losing it, the pause menu, and continuing a saved level (the helpers of
 * PlayTest read the news, press keys once the view is still and let the time a job takes pass).
 * Level 4 (Pine Hill, reached from level 1 by "Skip tutorial"): its goals are two cottages, two bungalows
 * and $7,000 rent; the player owns a cottage at lot 2 and a bungalow at lot 7, and the empty lots 0
 * (selected at the start) and 13 below it. Level 5 also starts on an empty lot 0.
 */
public class LevelFlowTest {

    /**
     * Key codes as the emulator's display takes them.
     */
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, PAUSE = -7;

    @Test
    public void goalsMetWinAndContinueToTheNextLevelTimeUpLosesAndRetries() throws Exception {
        startLevel4();
        // build a cottage on lot 0 and a bungalow on lot 13: the level's goals
        PlayTest.press(FIRE, FIRE, FIRE);
        PlayTest.finishWork(PlayTest.city(0));
        assertEquals(1, PlayTest.get(PlayTest.city(0), "kind"));
        PlayTest.press(DOWN);
        PlayTest.press(FIRE, FIRE, RIGHT, FIRE);
        PlayTest.finishWork(PlayTest.city(13));
        assertEquals(2, PlayTest.get(PlayTest.city(13), "kind"));
        // won: the result text, then "Continue?" (Yes) leads to level 5
        assertTrue(newsUntilPrompt().contains(string(0x21FF0292 + 4 - 1)));
        assertEquals(string(0x21FF0343), ((String[]) Phone.get("GameController", "menuTexts"))[0]);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(5, Phone.get("CityManager", "currentLevel"));
        PlayTest.settle();

        // the time runs out (the wait is let pass): "Try again?" (Yes) replays level 5 from its start
        PlayTest.press(FIRE, FIRE, FIRE);
        // State 6: the cottage is ordered and the workers are on their way.
        assertEquals(6, PlayTest.get(PlayTest.city(0), "state"));
        // One millisecond left, so the clock runs out at its next step.
        Phone.set("CityManager", "remainingTime", Integer.valueOf(1));
        assertTrue(newsUntilPrompt().contains(string(0x21FF02BD + 5 - 4)));
        assertEquals(string(0x21FF038E), ((String[]) Phone.get("GameController", "menuTexts"))[0]);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(5, Phone.get("CityManager", "currentLevel"));
        // The clock is back at the full limit, 600000 ms (ten minutes), and the lot is empty
        // again.
        assertEquals(600000, Phone.get("CityManager", "remainingTime"));
        assertEquals(0, PlayTest.get(PlayTest.city(0), "state"));
    }

    @Test
    public void pauseMenuResumeRestartOptionsHelpAndMainMenu() throws Exception {
        startLevel1();
        Phone.press(PAUSE);
        menu(29);
        assertArrayEquals(new String[] {"Resume", "Skip tutorial", "Restart level", "Options", "Help", "Main menu"},
                (String[]) Phone.get("GameController", "pauseMenuItems"));
        // paused: the level's clock stands still until Resume
        int time = time();
        Thread.sleep(500);
        assertEquals(time, time());
        Phone.press(FIRE);
        Phone.waitFor(101);
        PlayTest.settle();
        // Once resumed, the clock runs again.
        assertTrue(time() < time);
        // Restart level: "No" goes back to the pause menu, "Yes" starts the level anew (its intro again)
        time = time();
        Phone.press(PAUSE);
        menu(29);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        menu(30);
        assertEquals("Restart this level?", ((String[]) Phone.get("GameController", "menuTexts"))[0]);
        // The first choice of the question is No.
        Phone.press(FIRE);
        menu(29);
        Phone.press(FIRE);
        menu(30);
        // One step down selects Yes.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals((byte) 1, Phone.get("GameSession", "phase"));
        // The restart puts the clock back near the limit, above the time read before it.
        assertTrue(time() > time);
        // Options and Help, each back to the pause menu
        Phone.press(PAUSE);
        menu(29);
        for (int i = 0; i < 3; i++) {
            Phone.press(DOWN);
        }
        // Three steps down from Resume reach Options.
        Phone.press(FIRE);
        menu(23);
        Phone.press(PAUSE);
        menu(29);
        // The pause menu comes back with Options still selected, so one step down is Help (state
        // 25).
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(25);
        Phone.press(PAUSE);
        menu(29);
        // Main menu, confirmed: the level is saved and Play offers to continue it
        Phone.press(DOWN);
        Phone.press(FIRE);
        menu(30);
        assertEquals("To the main menu?", ((String[]) Phone.get("GameController", "menuTexts"))[0]);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(18);
        // The flag that makes Play offer to continue the saved level.
        assertEquals(Boolean.TRUE, Phone.get("GameSession", "leftoverFlagNormal"));
        Phone.press(FIRE);
        Phone.waitFor(53);
    }

    @Test
    public void continueRestoresTheSavedLevel() throws Throwable {
        startLevel4();
        // a cottage ordered on lot 0; the level is left for the main menu while its workers walk there
        PlayTest.press(FIRE, FIRE, FIRE);
        Phone.press(PAUSE);
        menu(29);
        Object lot = PlayTest.city(0);
        assertEquals(6, PlayTest.get(lot, "state"));
        assertEquals(Boolean.FALSE, PlayTest.get(lot, "working"));
        String effects = effectsPlayedOut();
        int time = time();
        Object money = Phone.get("CityManager", "money");
        Object materials = Phone.get("CityManager", "materials");
        // Four steps down reach Main menu.
        for (int i = 0; i < 4; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        menu(30);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(18);
        // the phone keeps the record stores: the game started again offers Continue
        Phone.restart();
        Phone.waitFor(30);
        Phone.press(FIRE);
        Phone.waitFor(18);
        Phone.press(FIRE);
        menu(53);
        assertEquals("Continue", Phone.call("MenuScreen", "getSelectedText"));
        // (a key pressed at once on the game just started again was at times not seen)
        Thread.sleep(500);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(4, Phone.get("CityManager", "currentLevel"));
        assertEquals((byte) 0, Phone.get("GameSession", "phase"));
        // The time read at the pause. Up to three seconds may have run before the level was saved.
        assertTrue(time() <= time && time() > time - 3000);
        assertEquals(money, Phone.get("CityManager", "money"));
        assertEquals(materials, Phone.get("CityManager", "materials"));
        // Compared as one string of per-lot true/false values.
        assertEquals(effects, effectsPlayedOut());
        // the building goes on, all its workers at work, and ends in the cottage
        lot = PlayTest.city(0);
        assertEquals(6, PlayTest.get(lot, "state"));
        // The workers were still walking when the level was left. After Continue, both are at the
        // lot.
        assertEquals(2, PlayTest.get(lot, "workersArrived"));
        PlayTest.finishWork(lot);
        assertEquals(1, PlayTest.get(lot, "kind"));
    }

    // sound off, Play, level 1
    static void startLevel1() throws Exception {
        PlayTest.toMainMenu();
        Phone.press(FIRE);
        Phone.waitFor(43);
        Phone.press(FIRE);
        Phone.waitFor(101);
    }

    // level 1's pause menu skips the tutorial to level 4
    static void startLevel4() throws Exception {
        startLevel1();
        Phone.press(PAUSE);
        menu(29);
        Phone.press(DOWN);
        Phone.press(FIRE);
        menu(30);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(4, Phone.get("CityManager", "currentLevel"));
        PlayTest.settle();
    }

    // closes the news the level shows until it asks a yes/no question; returns the texts shown
    static Vector<Object> newsUntilPrompt() throws Exception {
        Vector<Object> texts = new Vector<Object>();
        long end = System.currentTimeMillis() + 10000;
        // Fails after ten seconds if no question comes.
        while (Phone.state() != 30) {
            assertTrue("no question asked", System.currentTimeMillis() < end);
            if (Boolean.TRUE.equals(Phone.get("TitleScreen", "active"))) {
                texts.addElement(Phone.get("TitleScreen", "text"));
                Phone.press(FIRE);
            }
            Thread.sleep(50);
        }
        menu(30);
        return texts;
    }

    // waits for the menu of the state to have slid in (it takes no choice before; the slide swings past
    // its place and back, so its end is waited for)
    static void menu(int state) throws Exception {
        Phone.waitFor(state);
        long end = System.currentTimeMillis() + 2000;
        // A negative offset means the menu is still sliding in. Under 300 ticks, the swing back
        // has not ended.
        while (((Integer) Phone.get("MenuScreen", "slideOffset")).intValue() < 0
                || ((Integer) Phone.get("MenuScreen", "slideTicks")).intValue() < 300) {
            assertTrue("the menu did not slide in", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // for each lot, whether its one-shot effects (level up, demolition dust) have played out
    static String effectsPlayedOut() throws Throwable {
        StringBuffer done = new StringBuffer();
        for (int i = 0; i < ((Integer) Phone.get("CityManager", "cityCount")).intValue(); i++) {
            for (String name : new String[] {"jobFxAnim", "demolishDustAnim"}) {
                Object anim = PlayTest.get(PlayTest.city(i), name);
                // A method handle, for the same reason as in Phone.call.
                done.append(MethodHandles.lookup().unreflect(anim.getClass().getMethod("isFinished")).invokeWithArguments(anim)).append(' ');
            }
        }
        return done.toString();
    }

    static int time() throws Exception {
        return ((Integer) Phone.get("CityManager", "remainingTime")).intValue();
    }

    static String string(int id) throws Exception {
        return (String) Phone.call("ResourceLoader", "getString", Integer.valueOf(id));
    }
}
