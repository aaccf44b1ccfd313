import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The lessons of levels 2 and 3 (TutorialFlow steps 6-13 and 14-22; level 1's are played in PlayTest):
 * a wrong key brings the step's corrective hint in the ticker, the asked-for action the next step,
 * and the arrow points at the lot the step is about; the goals panel shows what is left of each goal.
 * Skipping the lessons from the pause menu.
 */
public class TutorialTest {

    /**
     * The negative values are the game keys as this emulator sends them; 35 and 42 are the MIDP
     * codes for # and *.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, POUND = 35, STAR = 42;

    @Test
    public void level2TeachesGoalsBuyingAndUpgrading() throws Exception {
        start(2);
        assertEquals(6, stage());
        press(FIRE);                                    // not the goals: "Press # to see your goals."
        assertHint(570360250);
        press(POUND);
        PlayTest.settle();
        assertEquals(8, stage());
        Object house = arrowed();                       // the house put up for sale
        assertEquals(3, get(house, "state"));
        press(FIRE);                                    // on our own empty lot: "Select the house that is for sale."
        assertHint(570360251);
        PlayTest.walkTo(house);
        press(FIRE, FIRE);                              // its menu, "Buy it"
        assertEquals(10, stage());
        assertEquals(1, get(house, "mode"));
        String goals = goals();                         // the goals with what is left of them
        assertTrue(goals, goals.contains("Buy 2 houses (1 to go)"));
        assertTrue(goals, goals.contains("Reach $4,000 in rent"));
        press(STAR, FIRE);                              // the menu closed, then opened again on the house bought
        assertEquals(Boolean.TRUE, Phone.get("Game", "active"));
        choose(17);                                     // "Demolish": "Choose 'Upgrade this house'."
        assertHint(570360253);
        choose(15);
        assertEquals(11, stage());
        PlayTest.finishWork(house);
        assertEquals((byte) 1, get(house, "level"));
        PlayTest.settle();
        assertEquals(13, stage());                      // the end of level 2's lesson
    }

    @Test
    public void level3TeachesMaterialsAndSellingToTheEnd() throws Exception {
        start(3);
        assertEquals(14, stage());
        Object lot = PlayTest.city(0);                  // our empty lot, selected
        press(FIRE, FIRE, FIRE);                        // its menu, "Build a house here", the cottage: too few materials
        assertEquals(15, stage());
        press(STAR, STAR, FIRE);                        // the town tab instead of the materials: a hint
        assertHint(570360255);
        press(RIGHT, RIGHT, FIRE);                      // the materials tab
        assertEquals(16, stage());
        press(RIGHT, FIRE);                             // not the first pack: "Buy the 100 materials first."
        assertHint(570360267);
        press(LEFT, FIRE);
        // The materials arrive after a delay, so the stage is polled every 50 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (stage() == 16 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(17, stage());                      // the materials have come
        press(STAR, FIRE, FIRE, FIRE, FIRE);            // a cottage on the lot, then fire while it is built
        assertHint(570360247);
        PlayTest.finishWork(lot);
        PlayTest.settle();
        assertEquals(18, stage());
        assertTrue(arrowed() == lot);                   // the arrow on our new house
        press(FIRE);
        assertEquals(19, stage());
        choose(14);                                     // "Put this house up for sale"
        assertEquals(20, stage());
        // An elapsed sale time and an offer timer of 1 make the buyer come at once.
        PlayTest.set(lot, "stateTime", Integer.valueOf(7000));     // a buyer comes after a while
        Phone.set("CityManager", "offerTimer", Integer.valueOf(1));
        PlayTest.settle();
        assertEquals(21, stage());
        assertTrue(arrowed() == lot);
        press(FIRE);
        choose(23);                                     // "Refuse": "Choose 'Accept the offer'..."
        assertHint(570360265);
        int money = PlayTest.money();
        choose(22);
        // Accepting the offer adds the sale price to the cash.
        assertTrue(PlayTest.money() > money);
        assertEquals(22, stage());                      // "That's all you need to know."
        String goals = goals();
        assertTrue(goals, goals.contains("Build 2 houses (1 to go)"));
        assertTrue(goals, goals.contains("Sell 2 houses (1 to go)"));
        assertTrue(goals, goals.contains("Have $115,000 in cash"));
    }

    @Test
    public void skipTutorialFromThePauseMenuStartsLevel4() throws Exception {
        start(2);
        Phone.press(SOFT_RIGHT);
        Phone.waitFor(29);
        // Down picks the second item; fire alone would resume.
        Phone.press(DOWN);                              // Resume, Skip tutorial
        Phone.press(FIRE);
        Phone.waitFor(30);
        Phone.press(DOWN);                              // No, Yes
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(4, Phone.get("CityManager", "currentLevel"));
        assertEquals(Boolean.TRUE, Phone.get("TutorialFlow", "skipTutorial"));
        int[] cells = (int[]) Phone.get("MenuScreen", "cellLevels");
        assertEquals(3, cells[0]);                      // levels 1-3 done, 4 open
        assertEquals(3, cells[1]);
        assertEquals(3, cells[2]);
        assertEquals(1, cells[3]);
        // Skipping records level 4 as the normal progress reached.
        assertEquals(4, ((Number) Phone.get("GameSession", "progressNormal")).intValue());
    }

    static void start(int level) throws Exception {
        PlayTest.toMainMenu();
        // The level map cursor is placed on the level, and fire starts it.
        PlayTest.openLevels(level);
        Phone.press(FIRE);
        Phone.waitFor(101);
        PlayTest.settle();
    }

    // the goals panel (#) read and closed
    static String goals() throws Exception {
        press(POUND);
        Thread.sleep(300);
        // The goals panel is shown as the title screen state.
        assertEquals(Boolean.TRUE, Phone.get("TitleScreen", "active"));
        String goals = (String) Phone.get("MessagePanel", "text");
        PlayTest.settle();
        return goals;
    }

    static void press(int... keys) throws Exception {
        PlayTest.press(keys);
        Thread.sleep(100);
    }

    // moves along the open menu to the item and picks it
    static void choose(int item) throws Exception {
        // At most 9 steps right; if the item never comes up, the assert below fails showing the id
        // last selected.
        for (int i = 0; i < 9 && selectedItem() != item; i++) {
            press(RIGHT);
        }
        assertEquals(item, selectedItem());
        press(FIRE);
    }

    static int selectedItem() throws Exception {
        int index = ((Integer) Phone.get("Game", "itemIndex")).intValue();
        // A negative index means nothing is selected, so -1 is returned instead of indexing the id
        // array.
        return index < 0 ? -1 : ((int[]) Phone.get("Game", "itemIds"))[index];
    }

    static int stage() throws Exception {
        return ((Integer) Phone.get("TutorialFlow", "stage")).intValue();
    }

    static void assertHint(int textId) throws Exception {
        assertEquals(Boolean.TRUE, Phone.get("HudOverlay", "active"));
        assertEquals(textId, Phone.get("HudOverlay", "textId"));
    }

    // the lot the lesson's arrow points at
    static Object arrowed() throws Exception {
        Object found = null;
        // The count is read again on every pass.
        for (int i = 0; i < ((Integer) Phone.get("CityManager", "cityCount")).intValue(); i++) {
            if (Boolean.TRUE.equals(get(PlayTest.city(i), "hinted"))) {
                // At most one lot may be hinted; a second one fails here, and none gives null.
                assertEquals(null, found);
                found = PlayTest.city(i);
            }
        }
        return found;
    }

    static Object get(Object obj, String name) throws Exception {
        return PlayTest.get(obj, name);
    }
}
