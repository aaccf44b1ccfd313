import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Career progress on the level map, expert mode and the progress kept in record store slot 1.
 * The helpers of PlayTest play a level: settle() reads the news, press() sends keys once the view is still,
 * finishWork() lets the time a job takes pass once the workers are at it.
 */
public class CareerTest {

    /**
     * Negative codes are the game keys. 42 and 35 are the '*' and '#' keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -7, STAR = 42, POUND = 35;

    /**
     * Level 3, the last of the first chapter, as its lesson leads: buy materials, build a house, sell it; then one
     * more house built and one more sold (lots 1 and 7 are the player's) bring the goals and the $115,000.
     */
    @Test
    public void wonLevelIsMarkedDoneTheChapterFinishedOpensTheNextOneAndTheMapSlidesToIt() throws Exception {
        PlayTest.toMainMenu();
        PlayTest.openLevels(3);
        int[] cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        // In cellLevels, 1 is open, 0 is locked and 3 is done. Index is level - 1.
        assertEquals("[1, 1, 1, 0, 0]", Arrays.toString(Arrays.copyOf(cells, 5)));
        assertEquals(2, Phone.get("MenuScreen", "slotIndex"));
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(3, Phone.get("CityManager", "currentLevel"));
        // a cottage wants 50 materials, 40 are left: the materials menu, buy 100; they arrive after a wait
        PlayTest.press(FIRE, FIRE, FIRE);
        PlayTest.press(STAR, STAR, RIGHT, RIGHT, FIRE, FIRE);
        // A zero wait makes the ordered materials arrive at once.
        Phone.set("CityManager", "materialsWaitLeft", Integer.valueOf(0));
        PlayTest.settle();
        // The 40 left plus the 100 bought give 140.
        assertEquals(140, Phone.get("CityManager", "materials"));
        PlayTest.press(STAR, FIRE, FIRE, FIRE);
        PlayTest.finishWork(PlayTest.city(0));
        sell(PlayTest.city(0));
        PlayTest.walkTo(PlayTest.city(1));
        PlayTest.press(FIRE, FIRE, FIRE);
        PlayTest.finishWork(PlayTest.city(1));
        PlayTest.walkTo(PlayTest.city(7));
        sell(PlayTest.city(7));
        // won: the chapter is finished, so no "Continue?" but the map, which slides on to the next chapter
        long end = System.currentTimeMillis() + 15000;
        while (Phone.state() != 43) {
            assertTrue("no map after the win", System.currentTimeMillis() < end);
            // State 30 is the yes/no prompt that toMenu also waits for; it must not come after a
            // chapter is finished.
            assertTrue(Phone.state() != 30);
            // A news title holds the game until it is confirmed.
            if (Phone.state() == 101 && Boolean.TRUE.equals(Phone.get("TitleScreen", "active"))) {
                Phone.press(FIRE);
            }
            Thread.sleep(50);
        }
        assertEquals(0, Phone.get("MenuScreen", "card"));
        cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        // Level 3 is now done and level 4 open.
        assertEquals("[1, 1, 3, 1, 0]", Arrays.toString(Arrays.copyOf(cells, 5)));
        assertEquals((byte) 4, Phone.get("GameSession", "progressNormal"));
        end = System.currentTimeMillis() + 6000;
        while (((Integer) Phone.get("MenuScreen", "card")).intValue() != 1) {
            assertTrue("the map did not slide on", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Lets the slide come to rest before keys are sent.
        Thread.sleep(600);
        // the chapter's bonus level stays shut until the whole career is done
        Phone.press(UP);
        assertEquals(1, Phone.get("MenuScreen", "focusPart"));
        // the career done (level 35 won): the map opens every bonus level; up from a chapter reaches its own
        Phone.press(PAUSE);
        Phone.waitFor(18);
        Thread.sleep(500);
        // Set while the menu is open, so the map shown on FIRE reads the new progress.
        Phone.set("GameSession", "progressNormal", Byte.valueOf((byte) 43));
        Phone.press(FIRE);
        Phone.waitFor(43);
        Thread.sleep(600);
        assertEquals(0, Phone.get("MenuScreen", "card"));
        // cells[35] is level 36's cell, the level started below.
        assertEquals(1, cells[35]);
        Phone.press(UP);
        Phone.press(UP);
        assertEquals(2, Phone.get("MenuScreen", "focusPart"));
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(36, Phone.get("CityManager", "currentLevel"));
    }

    // puts the house up for sale, lets the wait for a buyer pass and accepts the offer
    static void sell(Object house) throws Exception {
        PlayTest.press(FIRE, FIRE);
        assertEquals(3, PlayTest.get(house, "state"));
        // Pushing stateTime past the buyer wait and zeroing offerTimer bring the offer right away.
        PlayTest.set(house, "stateTime", Integer.valueOf(10000));
        Phone.set("CityManager", "offerTimer", Integer.valueOf(0));
        long end = System.currentTimeMillis() + 10000;
        // State 7 is an offer on the table.
        while (((Integer) PlayTest.get(house, "state")).intValue() != 7) {
            assertTrue("no offer", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        PlayTest.press(FIRE, FIRE);
        // Mode 0 means the lot is no longer the player's.
        assertEquals(0, PlayTest.get(house, "mode"));
    }

    @Test
    public void expertOpensAfterThreeLevelsItsCardsShowTheGoalsAndALevelIsWon() throws Exception {
        PlayTest.toMainMenu();
        // refused with its message while the first levels are not played
        Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor(54);
        // State 54 shows the refusal message while levels 1-3 are not played.
        assertEquals(string(0x21FF019F), Phone.get("MessagePanel", "text"));
        Thread.sleep(500);      // the message slides in; back only once it is in
        Phone.press(PAUSE);
        Phone.waitFor(18);
        Thread.sleep(500);
        // Play, level 1, its pause menu skips the tutorial: levels 1-3 count as played
        Phone.press(LEFT);
        Phone.press(FIRE);
        Phone.waitFor(43);
        Phone.press(FIRE);
        Phone.waitFor(101);
        PlayTest.settle();
        // Item 1 of the pause menu skips the tutorial and starts level 4.
        toMenu(1, 101);
        assertEquals(4, Phone.get("CityManager", "currentLevel"));
        // Item 4 leads back to the main menu, state 18.
        toMenu(4, 18);
        Thread.sleep(500);
        // now Expert shows its cards, the first one open, the next one locked
        Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor(50);
        Thread.sleep(500);
        assertEquals(0, Phone.get("MenuScreen", "card"));
        Phone.press(UP);
        Phone.press(RIGHT);
        Thread.sleep(800);
        assertEquals(1, Phone.get("MenuScreen", "card"));
        Phone.press(DOWN);
        Phone.press(FIRE);
        Thread.sleep(300);
        // FIRE on the locked card leaves the cards, state 50, showing.
        assertEquals(50, Phone.state());
        Phone.press(UP);
        Phone.press(LEFT);
        Thread.sleep(800);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(101);
        // The first Expert card starts level 44 in hard mode.
        assertEquals(44, Phone.get("CityManager", "currentLevel"));
        assertEquals(Boolean.TRUE, Phone.get("GameSession", "hardMode"));
        // the goals are the card's: its money and its "+N" appeal
        PlayTest.settle();
        Phone.press(POUND);
        Thread.sleep(300);
        String goals = (String) Phone.get("MessagePanel", "text");
        int[] money = (int[]) Phone.get("Tables", "HARD_GOAL_MONEY");
        int[] appeal = (int[]) Phone.get("Tables", "HARD_GOAL_APPEAL");
        // Formatting the amount through the game's own MathUtil keeps the text identical.
        assertTrue(goals, goals.contains((String) Phone.call("MathUtil", "formatNumber", money[0], true)));
        assertTrue(goals, goals.contains("appeal to " + appeal[0]));
        // a grand park on the empty lot raises the appeal; the rent brings the million (its wait is let pass)
        PlayTest.press(POUND);
        PlayTest.press(FIRE, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, FIRE);
        PlayTest.finishWork(PlayTest.city(0));
        assertEquals(26, PlayTest.get(PlayTest.city(0), "kind"));
        assertTrue(((Integer) Phone.get("CityManager", "townAppeal")).intValue() >= 55);
        // Money is set directly to reach the goal without waiting for rent.
        Phone.set("CityManager", "money", Integer.valueOf(1000000));
        // won: its text, then the cards again, sliding on to the next card, now open
        String won = string(0x21FF01AD);
        boolean shown = false;
        long end = System.currentTimeMillis() + 15000;
        while (Phone.state() != 50) {
            assertTrue("no cards after the win", System.currentTimeMillis() < end);
            shown |= won.equals(Phone.get("MessagePanel", "text"));
            if (Phone.state() == 101 && Boolean.TRUE.equals(Phone.get("TitleScreen", "active"))) {
                Phone.press(FIRE);
            }
            Thread.sleep(50);
        }
        assertTrue(shown);
        assertEquals(0, Phone.get("MenuScreen", "card"));
        int[] cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        // Level 44 is done and level 45 open.
        assertEquals(3, cells[43]);
        assertEquals(1, cells[44]);
        assertEquals((byte) 45, Phone.get("GameSession", "progressHard"));
        end = System.currentTimeMillis() + 6000;
        while (((Integer) Phone.get("MenuScreen", "card")).intValue() != 1) {
            assertTrue("the cards did not slide on", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void expertContinuesTheSavedLevelOrSelectsANewOne() throws Exception {
        PlayTest.toMainMenu();
        // levels 1-3 played: Expert shows its cards; the first level starts
        Phone.set("GameSession", "progressNormal", Byte.valueOf((byte) 4));
        Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor(50);
        Thread.sleep(500);
        Phone.press(FIRE);
        Phone.waitFor(101);
        PlayTest.settle();
        // a cottage started on the empty lot; the main menu from the pause menu keeps the level
        int materials = ((Integer) Phone.get("CityManager", "materials")).intValue();
        PlayTest.press(FIRE, FIRE, FIRE);
        // State 6 is the cottage under way.
        assertEquals(6, PlayTest.get(PlayTest.city(0), "state"));
        Phone.set("CityManager", "money", Integer.valueOf(123456));
        toMenu(4, 18);
        Thread.sleep(500);
        // Expert now asks: Continue brings the level back as it was left
        Phone.press(FIRE);
        // State 51 asks Continue or Select level.
        Phone.waitFor(51);
        Thread.sleep(400);
        assertEquals(string(0x21FF0367), Phone.get("MenuScreen", "messageText"));
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(44, Phone.get("CityManager", "currentLevel"));
        assertEquals(Boolean.TRUE, Phone.get("GameSession", "hardMode"));
        assertEquals(6, PlayTest.get(PlayTest.city(0), "state"));
        // The cottage took 50 materials, and the same count is back after Continue.
        assertEquals(materials - 50, Phone.get("CityManager", "materials"));
        assertEquals(123456, Phone.get("CityManager", "money"));
        // left again: Select level leads to the cards
        toMenu(4, 18);
        Thread.sleep(500);
        Phone.press(FIRE);
        Phone.waitFor(51);
        Thread.sleep(400);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(50);
        assertEquals(0, Phone.get("MenuScreen", "card"));
    }

    @Test
    public void progressIsKeptAcrossARestartAndGoneAfterResetProgress() throws Exception {
        PlayTest.toMainMenu();
        // level 1's pause menu skips the tutorial: levels 1-3 done, level 4 open
        Phone.press(FIRE);
        Phone.waitFor(43);
        Phone.press(FIRE);
        Phone.waitFor(101);
        PlayTest.settle();
        toMenu(1, 101);
        // the phone restarts: the map still shows it, and Expert is open
        Phone.restart();
        // The restarted phone needs its own way to the main menu.
        TrialTest.toMainMenu();
        Phone.press(FIRE);
        Phone.waitFor(53);
        Thread.sleep(400);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(43);
        // The map opens on the card of the next level to play.
        assertEquals(1, Phone.get("MenuScreen", "card"));
        int[] cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        assertEquals("[3, 3, 3, 1, 0]", Arrays.toString(Arrays.copyOf(cells, 5)));
        Phone.press(PAUSE);
        Phone.waitFor(18);
        Thread.sleep(500);
        Phone.press(RIGHT);
        Phone.press(FIRE);
        // Expert opening its cards (state 50) shows it is no longer locked.
        Phone.waitFor(50);
        // Options, Reset progress, Yes: the map starts over at level 1 and Expert is locked again
        Phone.press(PAUSE);
        Phone.waitFor(18);
        Thread.sleep(500);
        Phone.press(RIGHT);
        Phone.press(FIRE);
        Phone.waitFor(23);
        Thread.sleep(400);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(30);
        Thread.sleep(400);
        Phone.press(DOWN);
        Phone.press(FIRE);
        // Yes on Reset progress leads to state 55.
        Phone.waitFor(55);
        Phone.restart();
        TrialTest.toMainMenu();
        Phone.press(FIRE);
        Phone.waitFor(43);
        assertEquals(0, Phone.get("MenuScreen", "card"));
        cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        assertEquals("[1, 0, 0, 0, 0]", Arrays.toString(Arrays.copyOf(cells, 5)));
        Phone.press(PAUSE);
        Phone.waitFor(18);
        Thread.sleep(500);
        Phone.press(RIGHT);
        Phone.press(FIRE);
        // State 54 is Expert's refusal again.
        Phone.waitFor(54);
    }

    // the pause menu, its item (counted from the top), Yes: the state the game goes to
    static void toMenu(int item, int state) throws Exception {
        Phone.press(PAUSE);
        // State 29 is the pause menu. State 30 is its yes/no prompt, where DOWN moves to Yes.
        Phone.waitFor(29);
        Thread.sleep(300);
        for (int i = 0; i < item; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.waitFor(30);
        Thread.sleep(300);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitFor(state);
    }

    static String string(int id) throws Exception {
        return (String) Phone.call("ResourceLoader", "getString", Integer.valueOf(id));
    }
}
