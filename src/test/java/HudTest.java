import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game HUD read off the screen in a career level with a time limit: the money beside its coin,
 * the time meter running down to the par-time marker, and the minimap's own, other and selected lots.
 */
public class HudTest {

    /**
     * Colours as 0xRRGGBB; Phone.screen() drops the alpha byte, so pixels compare equal to these.
     */
    static final int GOLD = 0xF1C40F, GREEN = 0x2ECC40, WHITE = 0xFFFFFF, OWN = 0x1E5EFF, OTHER = 0x9E9E9E;

    /**
     * width is the row length pixel() indexes by; top is how far down the ticker has pushed the
     * HUD in the last shot.
     */
    static int width, top;
    static int[] screen;

    @Test
    public void hudShowsMoneyTimeAndMinimap() throws Exception {
        PlayTest.toMainMenu();
        PlayTest.openLevels(4);
        Phone.press(-5);
        Phone.waitFor(101);
        PlayTest.settle();
        width = ((Integer) Phone.get("Main", "screenWidth")).intValue();
        int limit = ((Integer) Phone.call("CityManager", "getTimeLimit")).intValue();
        int par = ((Integer) Phone.call("CityManager", "getParTime")).intValue();
        // the money fits beside the coin of its box: no pixel of the coin is drawn over
        Phone.set("CityManager", "money", Integer.valueOf(99999));
        // as much time gone as the par time: the meter ends at the marker
        Phone.set("CityManager", "remainingTime", Integer.valueOf(limit - par));
        shoot();
        int tabY = ((Integer) Phone.get("Game", "labelBaseY")).intValue();
        int coin = 0;
        for (int y = tabY - 20; y < tabY + 4; y++) {
            for (int x = 0; x < 20; x++) {
                coin += pixel(x, y) == GOLD ? 1 : 0;
            }
        }
        assertEquals(16, coin);
        int k = top;
        int left = ((Integer) Phone.get("HudOverlay", "meterLeftX")).intValue();
        int right = ((Integer) Phone.get("HudOverlay", "meterRightX")).intValue();
        // The marker sits par/limit of the meter's width in from its right end. With left 10,
        // right 110, par 150000 and limit 600000: 10 + 100 - 25 = 85.
        int marker = left + (right - left) - (right - left) * par / limit;
        int end = left;
        // Walks right from the left end while the pixels stay green, so end is the meter's last
        // green pixel on row 8 below the HUD's top.
        while (pixel(end + 1, 8 + k) == GREEN) {
            end++;
        }
        assertEquals(GREEN, pixel(left + 1, 8 + k));
        // Two pixels of slack for the rounding of the marker position.
        assertTrue("meter ends at " + end + ", marker at " + marker, Math.abs(end - marker) <= 2);
        assertEquals(WHITE, pixel(marker, 8 + k));
        assertTrue(pixel(right - 2, 8 + k) != GREEN);
        // the minimap: each lot in its owner's colour, a frame around the selected one, which moves with it
        Object selected = checkMinimap();
        PlayTest.press(-4);
        Thread.sleep(300);
        shoot();
        assertTrue(checkMinimap() != selected);
    }

    // checks every lot's mark on the minimap and returns the selected lot
    static Object checkMinimap() throws Exception {
        int k = top;
        int mapX = ((Integer) Phone.get("HudOverlay", "minimapX")).intValue();
        int mapY = ((Integer) Phone.get("HudOverlay", "minimapY")).intValue() + k;
        int mapW = ((Integer) Phone.get("HudOverlay", "minimapWidth")).intValue();
        int mapH = ((Integer) Phone.get("HudOverlay", "minimapHeight")).intValue();
        int maxX = ((Integer) Phone.call("Camera", "getMaxX")).intValue();
        int maxY = ((Integer) Phone.call("Camera", "getMaxY")).intValue();
        Object selected = null;
        for (int i = 0; i < ((Integer) Phone.get("CityManager", "cityCount")).intValue(); i++) {
            Object lot = PlayTest.city(i);
            int x = mapX + mapW * ((Integer) PlayTest.get(lot, "x")).intValue() / maxX;
            int y = mapY + mapH * ((Integer) PlayTest.get(lot, "y")).intValue() / maxY;
            // The frame of the view is drawn over the lots, so a dot it covers is left unchecked.
            if (pixel(x, y) != WHITE) {                 // not under an edge of the view's frame
                assertEquals("lot " + i, ((Integer) PlayTest.get(lot, "mode")).intValue() == 1 ? OWN : OTHER, pixel(x, y));
            }
            if (Boolean.TRUE.equals(PlayTest.get(lot, "visited"))) {
                selected = lot;
                assertEquals("lot " + i, WHITE, pixel(x - 2, y));
                assertEquals("lot " + i, WHITE, pixel(x + 2, y));
            } else {
                // An unselected lot has no white on at least one of its two sides.
                assertTrue("lot " + i, pixel(x - 2, y) != WHITE || pixel(x + 2, y) != WHITE);
            }
        }
        return selected;
    }

    // the HUD is drawn lower while the ticker shows a message
    static int top() throws Exception {
        boolean banner = Boolean.TRUE.equals(Phone.get("HudOverlay", "active")) || Boolean.TRUE.equals(Phone.get("HudOverlay", "isAnimating"));
        return banner ? ((Integer) Phone.get("HudOverlay", "bannerY")).intValue() : 0;
    }

    // the screen and the HUD's top on it: shot again while the ticker comes or goes meanwhile
    static void shoot() throws Exception {
        // Gives the game time to draw the values just set before the first shot.
        Thread.sleep(300);
        do {
            top = top();
            Thread.sleep(100);
            screen = Phone.screen();
            Thread.sleep(100);
        } while (top() != top);
    }

    /**
     * No bounds check: x must be below width, or the index runs into the next row.
     */
    static int pixel(int x, int y) {
        return screen[y * width + x];
    }
}
