import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Selling a house, the works on a house and hiring workers and buying materials, on level 16 (Willow Bay):
 * the player owns the cottages at lots 4 and 17, the bungalow at lot 9 and the empty lots 0 and 13; the
 * town's builders' yard (lot 19) and lumber mill halve the price of workers and materials. The helpers
 * (reading the news, moving the cursor, letting the work time pass) are PlayTest's.
 */
public class HouseActionsTest {

    static final int LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    @Test
    public void sellHouseRefuseOfferThenAcceptOne() throws Exception {
        startLevel16();
        Object cottage = PlayTest.city(4);
        PlayTest.walkTo(cottage);
        PlayTest.press(FIRE, FIRE);                 // its menu, "Put this house up for sale."
        assertEquals(3, PlayTest.get(cottage, "state"));
        // An offer comes on game time, hence the long wait in awaitState.
        awaitState(cottage, 7);                     // a buyer makes an offer
        int offer = ((Integer) PlayTest.get(cottage, "offer")).intValue();
        assertTrue(offer > 0);
        int money = PlayTest.money();
        PlayTest.press(FIRE, RIGHT, FIRE);          // "Refuse the offer": still ours and for sale, no money
        assertEquals(3, PlayTest.get(cottage, "state"));
        assertEquals(1, PlayTest.get(cottage, "mode"));
        // Rent may come in meanwhile, so the check is only that the offer was not paid.
        assertTrue(PlayTest.money() - money < offer);
        PlayTest.press(STAR);
        awaitState(cottage, 7);                     // the next offer
        offer = ((Integer) PlayTest.get(cottage, "offer")).intValue();
        money = PlayTest.money();
        PlayTest.press(FIRE, FIRE);                 // "Accept the offer": the money is in, the house the buyer's
        // Rent may come in too, so the gain is at least the offer.
        assertTrue(PlayTest.money() - money >= offer);
        assertEquals(0, PlayTest.get(cottage, "mode"));
        assertEquals(0, PlayTest.get(cottage, "state"));
    }

    @Test
    public void upgradeProtectImproveDemolishAndRepairHouses() throws Exception {
        startLevel16();
        Object cottage = PlayTest.city(4);
        // State 0 is the yard standing untroubled.
        assertEquals(0, PlayTest.get(PlayTest.city(19), "state"));  // the builders' yard that protecting needs
        PlayTest.walkTo(cottage);
        PlayTest.press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);      // its menu: protect
        PlayTest.finishWork(cottage);
        assertEquals(Boolean.TRUE, PlayTest.get(cottage, "protectedFromTrouble"));
        PlayTest.press(FIRE, RIGHT, FIRE);                           // upgrade
        PlayTest.finishWork(cottage);
        // The upgrade raises the level byte from 0 to 1.
        assertEquals((byte) 1, PlayTest.get(cottage, "level"));
        PlayTest.press(FIRE, RIGHT, RIGHT, RIGHT, FIRE);             // landscape
        PlayTest.finishWork(cottage);
        assertEquals(Boolean.TRUE, PlayTest.get(cottage, "landscaped"));

        // redecorating needs a design studio of one's own: build one on lot 0
        Object studio = PlayTest.city(0);
        PlayTest.walkTo(studio);
        PlayTest.press(FIRE, RIGHT, RIGHT, FIRE, RIGHT, RIGHT, FIRE); // business, design studio
        PlayTest.finishWork(studio);
        // Kind 20 is the design studio.
        assertEquals(20, PlayTest.get(studio, "kind"));
        PlayTest.walkTo(cottage);
        PlayTest.press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // redecorate
        PlayTest.finishWork(cottage);
        assertEquals(Boolean.TRUE, PlayTest.get(cottage, "redecorated"));

        // demolish the bungalow: an empty lot of ours again, and materials back
        Object bungalow = PlayTest.city(9);
        PlayTest.walkTo(bungalow);
        int materials = PlayTest.materials();
        PlayTest.press(FIRE, LEFT, FIRE);                            // demolish, the last item
        PlayTest.finishWork(bungalow);
        // Kind 0 with mode 1 is an empty lot still owned.
        assertEquals(0, PlayTest.get(bungalow, "kind"));
        assertEquals(1, PlayTest.get(bungalow, "mode"));
        assertTrue(PlayTest.materials() > materials);

        // trouble strikes the one house left unprotected (the quiet time before it is let pass); repair it
        Object cottage2 = PlayTest.city(17);
        // Zeroing all three timers brings trouble at once.
        Phone.set("CityManager", "troubleStartTime", Integer.valueOf(0));
        Phone.set("CityManager", "troubleGraceTime", Integer.valueOf(0));
        Phone.set("CityManager", "troubleTimer", Integer.valueOf(0));
        awaitState(cottage2, 1);
        // The protected cottage stays in state 0.
        assertEquals(0, PlayTest.get(cottage, "state"));
        PlayTest.walkTo(cottage2);
        PlayTest.press(FIRE, FIRE);                                  // repair, the only item open
        PlayTest.finishWork(cottage2);
        assertEquals(0, PlayTest.get(cottage2, "state"));
    }

    @Test
    public void hireWorkersAndBuyMaterialsFromTheCommandBar() throws Exception {
        startLevel16();
        // The exact price checks below need no rent coming in between the two money readings.
        PlayTest.awaitRentLater();
        int money = PlayTest.money();
        PlayTest.press(STAR, RIGHT, FIRE, RIGHT, FIRE);     // the workers tab: "Hire 2 workers"
        assertEquals(45000, money - PlayTest.money());      // $90,000, halved by the builders' yard
        // The count goes up once at hiring, and the two hired count in full only after a wait.
        assertEquals(5, Phone.get("CityManager", "workers"));
        awaitStatic("workers", 7);                          // they come after a while
        PlayTest.awaitRentLater();
        money = PlayTest.money();
        PlayTest.press(RIGHT, FIRE, FIRE);                  // the materials tab: "Buy 100 materials"
        assertEquals(5000, money - PlayTest.money());       // $10,000, halved by the lumber mill
        // Materials stay at 1000 until the bought 100 arrive.
        assertEquals(1000, PlayTest.materials());
        awaitStatic("materials", 1100);
    }

    static void startLevel16() throws Exception {
        PlayTest.toMainMenu();
        PlayTest.openLevels(16);
        Phone.press(FIRE);
        Phone.waitFor(101);
        assertEquals(16, Phone.get("CityManager", "currentLevel"));
        PlayTest.settle();
    }

    // waits for the lot's state, reading any news meanwhile
    static void awaitState(Object city, int state) throws Exception {
        // A news title stops the game until read, so it is cleared while waiting.
        long end = System.currentTimeMillis() + 30000;
        while (((Integer) PlayTest.get(city, "state")).intValue() != state) {
            assertTrue("state " + PlayTest.get(city, "state") + " where " + state + " was awaited",
                    System.currentTimeMillis() < end);
            if (Boolean.TRUE.equals(Phone.get("TitleScreen", "active"))) {
                PlayTest.settle();
            }
            Thread.sleep(50);
        }
    }

    static void awaitStatic(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) Phone.get("CityManager", name)).intValue() != value) {
            assertTrue(name + " " + Phone.get("CityManager", name) + " where " + value + " was awaited",
                    System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
