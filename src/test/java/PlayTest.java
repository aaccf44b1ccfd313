import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Playing a level: the level map, loading and play, building a house, buying a house for sale,
 * rent and the goals panel. Levels 1-3 teach the game step by step (TutorialFlow); level 4 is
 * the first without lessons and with a time limit.
 */
public class PlayTest {

    /**
     * STAR and POUND are the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    @Test
    public void levelMapMovesBetweenLevelsAndChaptersAndStartsOnlyOpenLevels() throws Exception {
        toMainMenu();
        Phone.press(FIRE);
        Phone.waitFor(43);
        assertEquals(0, Phone.get("MenuScreen", "card"));
        Phone.press(RIGHT);                         // level 2: locked
        assertEquals(1, Phone.get("MenuScreen", "slotIndex"));
        Phone.press(FIRE);
        // After a pause the state is still 43: a locked level does not start.
        Thread.sleep(300);
        assertEquals(43, Phone.state());
        Phone.press(UP);                            // the chapters
        Phone.press(RIGHT);
        // Waits out the slide to the next chapter.
        Thread.sleep(600);
        assertEquals(1, Phone.get("MenuScreen", "card"));
        Phone.press(DOWN);                          // level 4: locked
        Phone.press(FIRE);
        Thread.sleep(300);
        assertEquals(43, Phone.state());
        Phone.press(UP);
        Phone.press(LEFT);
        Thread.sleep(600);
        Phone.press(DOWN);                          // level 1: open
        assertEquals(0, Phone.get("MenuScreen", "card"));
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(1, Phone.get("CityManager", "currentLevel"));
    }

    @Test
    public void levelLoadsBehindTheLoadingBarAndPlays() throws Exception {
        toMainMenu();
        openLevels(4);
        // the loader runs on thread 4 behind the loading bar (state 100), then the level plays (101)
        final Vector<Integer> seen = new Vector<Integer>();
        final int[] shown = new int[1];
        Thread watch = new Thread() {
            public void run() {
                try {
                    long end = System.currentTimeMillis() + 10000;
                    // Polls every 2 ms so the short loading state is not missed, and stops after
                    // ten seconds.
                    for (int s; (s = Phone.state()) != 101 && System.currentTimeMillis() < end; Thread.sleep(2)) {
                        if (!seen.contains(s)) {
                            seen.addElement(s);
                        }
                        // Progress counts only while the bar is drawn.
                        if (s == 100 && Boolean.TRUE.equals(Phone.get("LoadingDots", "active"))
                                && Boolean.TRUE.equals(Phone.get("LoadingDots", "clearsScreen"))) {
                            shown[0] = Math.max(shown[0], ((Integer) Phone.get("LoadingDots", "progress")).intValue());
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        watch.start();
        Phone.press(FIRE);
        watch.join();
        Phone.waitFor(101);
        // If state 100 was never seen, its index is -1 and the check fails.
        assertTrue(seen.toString(), seen.indexOf(43) < seen.indexOf(100));
        assertTrue("loading bar at " + shown[0], shown[0] > 0);
        assertEquals(100, Phone.get("LoadingDots", "progress"));
        // the town of level 4 (the medium map), its money, materials and workers
        assertEquals(4, Phone.get("CityManager", "currentLevel"));
        assertEquals(18, Phone.get("CityManager", "cityCount"));
        assertEquals(768, Phone.call("Camera", "getMaxX"));
        assertEquals(50000, money());
        assertEquals(500, Phone.get("CityManager", "materials"));
        assertEquals(3, Phone.call("CityManager", "getFreeWorkers"));
        // the time limit runs once the town news is read
        assertEquals(600000, Phone.call("CityManager", "getTimeLimit"));
        settle();
        int time = ((Integer) Phone.get("CityManager", "remainingTime")).intValue();
        Thread.sleep(1000);
        int later = ((Integer) Phone.get("CityManager", "remainingTime")).intValue();
        // After one second's sleep, between 500 and 2000 ms must have gone, which allows for
        // scheduling.
        assertTrue(time + " then " + later, later < time - 500 && later > time - 2000);
    }

    @Test
    public void buildHousesOnOwnEmptyLots() throws Exception {
        toMainMenu();
        Phone.press(FIRE);
        Phone.waitFor(43);
        Phone.press(FIRE);
        Phone.waitFor(101);
        settle();
        press(STAR);                                // the lesson: open the town menu and close it
        press(STAR);
        Object lot = city(0);                       // an empty lot of ours, selected at the start
        assertEquals(0, get(lot, "kind"));
        assertEquals(1, get(lot, "mode"));
        int materials = materials();
        // Ordering a cottage takes 50 materials and two of the three workers.
        press(FIRE, FIRE, FIRE);                    // its menu, "Build a house here", the cottage
        assertEquals(6, get(lot, "state"));
        assertEquals(materials - 50, materials());
        assertEquals(1, Phone.call("CityManager", "getFreeWorkers"));
        assertTrue(((Integer) Phone.get("CityManager", "activeJobs")).intValue() > 0);
        finishWork(lot);
        assertEquals(1, get(lot, "kind"));
        assertEquals(0, get(lot, "state"));
        assertEquals(3, Phone.call("CityManager", "getFreeWorkers"));
        // the lesson goes on: a second house on the lot two to the left
        Object lot2 = city(1);
        // The town menu closes with STAR, then two steps left select lot 1.
        press(STAR, LEFT, LEFT);
        assertEquals(Boolean.TRUE, get(lot2, "visited"));
        press(FIRE, FIRE, FIRE);
        assertEquals(materials - 100, materials());
        finishWork(lot2);
        assertEquals(1, get(lot2, "kind"));
        assertEquals(2, Phone.get("CityManager", "housesBuilt"));
    }

    @Test
    public void buyAHouseForSale() throws Exception {
        toMainMenu();
        openLevels(2);
        Phone.press(FIRE);
        Phone.waitFor(101);
        settle();
        press(POUND);                               // the lesson: the goals first
        settle();
        Object house = null;                        // then a house of the town is put up for sale
        for (int i = 0; i < 10; i++) {
            // Takes the last of the first ten lots in state 3 (for sale). If none is, house stays
            // null and get fails.
            if (((Integer) get(city(i), "state")).intValue() == 3) {
                house = city(i);
            }
        }
        assertEquals(0, get(house, "mode"));
        walkTo(house);
        // Rent landing between reading the money and buying would break money - price.
        awaitRentLater();
        int money = money();
        int price = ((Integer) house.getClass().getMethod("getValue").invoke(house)).intValue();
        press(FIRE, FIRE);                          // its menu, "Buy it"
        assertEquals(money - price, money());
        assertEquals(1, get(house, "mode"));
        assertEquals(0, get(house, "state"));
        assertEquals(1, Phone.get("CityManager", "housesBought"));
    }

    @Test
    public void rentComesInAndTheGoalsShowWhatIsLeft() throws Exception {
        toMainMenu();
        openLevels(4);
        Phone.press(FIRE);
        Phone.waitFor(101);
        settle();
        int rent = ((Integer) Phone.call("CityManager", "sumIncome")).intValue();
        assertTrue(rent > 0);
        int money = money();
        // One millisecond left, so the rent comes at the next step.
        Phone.set("CityManager", "rentTimer", Integer.valueOf(1));    // the 15 seconds until the rent
        long end = System.currentTimeMillis() + 2000;
        while (money() == money && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(money + rent, money());
        // After paying, the timer starts again near 15000.
        assertTrue(((Integer) Phone.get("CityManager", "rentTimer")).intValue() > 14000);
        Phone.press(POUND);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Phone.get("TitleScreen", "active"));
        String goals = (String) Phone.get("MessagePanel", "text");
        assertTrue(goals, goals.contains("Own 2 bungalows (1 to go)"));
        assertTrue(goals, goals.contains("Own 2 cottages (1 to go)"));
        assertTrue(goals, goals.contains("Reach $7,000 in rent"));
        // A second # closes the goals panel.
        Phone.press(POUND);
        end = System.currentTimeMillis() + 2000;
        while (Boolean.TRUE.equals(Phone.get("TitleScreen", "active")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(Boolean.TRUE.equals(Phone.get("TitleScreen", "active")));
    }

    @Test
    public void aLotBeingBuiltOnIsNoLongerEmptyAndTheTownSellsOnlyHousesOutOfReach() throws Exception {
        toMainMenu();
        openLevels(14);
        Phone.press(FIRE);
        Phone.waitFor(101);
        settle();
        // "Keep 5 empty lots", five on the map: a cottage ordered on lot 0 leaves four
        press(FIRE, FIRE, FIRE);
        assertEquals(6, get(city(0), "state"));
        press(POUND);
        Thread.sleep(300);
        String goals = (String) Phone.get("MessagePanel", "text");
        assertTrue(goals, goals.contains("Keep 5 empty lots (1 to go)"));
        press(POUND);
        // the town's colonial at lot 3, worth over a third of what the player has, goes up for sale only
        // while the player can't afford it
        Object colonial = city(3);
        assertEquals(0, get(colonial, "mode"));
        Phone.set("CityManager", "money", Integer.valueOf(0));
        // canHost is true for this lot with no money and false with 10,000,000.
        assertEquals(Boolean.TRUE, Phone.call("CityManager", "canHost", colonial, Integer.valueOf(0)));
        Phone.set("CityManager", "money", Integer.valueOf(10000000));
        assertEquals(Boolean.FALSE, Phone.call("CityManager", "canHost", colonial, Integer.valueOf(0)));
    }

    // sound off, the logo and the splash skipped with the fire key
    static void toMainMenu() throws Exception {
        Phone.start("town.jad");
        Phone.waitFor(30);
        Phone.press(FIRE);
        long end = System.currentTimeMillis() + 10000;
        for (int s; (s = Phone.state()) != 18 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // FIRE skips states 9 to 14. State 12 is left to pass on its own.
            if (s >= 9 && s <= 14 && s != 12) {
                Phone.press(FIRE);
            }
        }
        Phone.waitFor(18);
    }

    // levels up to the given one played: Play opens the level map on it
    static void openLevels(int level) throws Exception {
        // Both values are set before Play so the level map opens on this level.
        Phone.set("GameSession", "progressNormal", Byte.valueOf((byte) level));
        Phone.set("GameSession", "highestNormal", Integer.valueOf(level));
        Phone.press(FIRE);
        Phone.waitFor(43);
    }

    // reads the town news (fire) and the goals (#) until no lesson step is on its way and the view stands still
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        long quiet = 0;
        // 300 ms of quiet means 15 polls in a row with nothing pending. Any news or motion starts
        // the count again.
        while (quiet < 300) {
            assertTrue("the level did not settle", System.currentTimeMillis() < end);
            Object queue = Phone.get("GameSession", "commandQueue");
            if (Boolean.TRUE.equals(Phone.get("TitleScreen", "active"))) {
                // # while text is pending, FIRE otherwise.
                Phone.press(Boolean.TRUE.equals(Phone.get("GameSession", "textPending")) ? POUND : FIRE);
                quiet = 0;
            } else if (Boolean.TRUE.equals(get(queue, "pending")) || ((Vector) get(queue, "events")).size() > 0
                    || ((Integer) Phone.get("Camera", "cameraState")).intValue() != 0
                    || ((Integer) Phone.get("PlayerMover", "moving")).intValue() != 0) {
                quiet = 0;
            } else {
                quiet += 20;
            }
            Thread.sleep(20);
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Settles before each key so no key lands while the view moves or news is shown.
            settle();
            Phone.press(key);
        }
    }

    // moves the cursor lot by lot to the city
    static void walkTo(Object city) throws Exception {
        for (int i = 0; i < 20 && !Boolean.TRUE.equals(get(city, "visited")); i++) {
            Object at = Phone.call("GameSession", "getSelected");
            int dx = ((Integer) get(city, "x")).intValue() - ((Integer) get(at, "x")).intValue();
            int dy = ((Integer) get(city, "y")).intValue() - ((Integer) get(at, "y")).intValue();
            // More than 64 apart vertically moves up or down first, otherwise left or right. It
            // gives up after 20 steps and the assert fails.
            press(dy > 64 ? DOWN : dy < -64 ? UP : dx > 0 ? RIGHT : LEFT);
        }
        assertEquals(Boolean.TRUE, get(city, "visited"));
    }

    // the workers walk to the lot; once they are at work the time it takes is let pass
    static void finishWork(Object city) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Both waits share one 15-second deadline.
        while (((Integer) get(city, "workersArrived")).intValue() < ((Integer) get(city, "jobWorkers")).intValue()
                || !Boolean.TRUE.equals(get(city, "working"))) {
            assertTrue("the workers did not arrive", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        set(city, "jobTimeLeft", Integer.valueOf(0));
        // currentJob 0 means the job has ended.
        while (((Integer) get(city, "currentJob")).intValue() != 0) {
            assertTrue("the work did not end", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // waits until the next rent is more than five seconds away
    static void awaitRentLater() throws Exception {
        // Has no time limit.
        while (((Integer) Phone.get("CityManager", "rentTimer")).intValue() < 5000) {
            Thread.sleep(50);
        }
    }

    static int money() throws Exception {
        return ((Integer) Phone.get("CityManager", "money")).intValue();
    }

    static int materials() throws Exception {
        return ((Integer) Phone.get("CityManager", "materials")).intValue();
    }

    static Object city(int i) throws Exception {
        return ((Object[]) Phone.get("CityManager", "cities"))[i];
    }

    static Field field(Object obj, String name) throws Exception {
        // Walks up the superclasses; the topmost class's NoSuchFieldException is rethrown.
        for (Class<?> c = obj.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object get(Object obj, String name) throws Exception {
        return field(obj, name).get(obj);
    }

    static void set(Object obj, String name, Object value) throws Exception {
        field(obj, name).set(obj, value);
    }
}
