/*
 * Draws a horizontally centered caption followed by up to three dots that cycle over time. start()
 * stores the caption, font, vertical position and whether to clear the screen, and restarts the
 * dots. tick() counts the dots and draw() paints them, both only while active is set. resetState()
 * passes a null caption, which makes draw() show a resource string plus a progress bar. After that
 * reset, isReady() answers false once and then true.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingDots {
    public static boolean active;
    public static String title;
    public static BitmapFont font;
    public static int progress;
    public static int textY;
    public static boolean clearsScreen;
    private static int dotCount;
    private static int dotTimer;
    private static char[] dotChars = {'.'};
    public static int waitCount;

    public static void init() {
    }

    public static void start(String title, BitmapFont font, int textY, boolean clearsScreen) {
        ViewManager.hideAll();
        active = true;
        LoadingDots.title = title;
        LoadingDots.font = font;
        LoadingDots.textY = textY;
        LoadingDots.clearsScreen = clearsScreen;
        // Restarting the timer and count makes each new caption begin with no dots.
        dotTimer = 0;
        dotCount = 0;
    }

    public static void resetState() {
        start(null, GameController.font, Main.halfHeight, true);
        progress = 0;
        waitCount = 0;
        SoundPlayer.stopAll();
    }

    public static void tick(int delta) {
        if (active) {
            dotTimer += delta;
            // Each time 200 delta units accumulate, the dot count steps 0, 1, 2, 3 and wraps to 0;
            // time past 200 is dropped because the timer restarts at 0.
            if (dotTimer >= 200) {
                dotTimer = 0;
                dotCount = (dotCount + 1) % 4;
            }
        }
    }

    public static void draw() {
        if (active) {
            if (clearsScreen) {
                ClipStack.clear(0);
            }

            String text = title;
            if (title == null) {
                text = ResourceLoader.getString(570360726);
                MenuScreen.drawProgressBar(progress);
            }

            int stringWidth = font.stringWidth(text);
            int dotWidth = font.measureChars(dotChars);
            // Subtraction binds tighter than the shift, so this is half the free width: a 240-wide
            // screen and 100-wide text give x = 70.
            int x = Main.screenWidth - font.stringWidth(text) >> 1;
            font.drawStringAnchored(text, x, textY, Graphics.TOP | Graphics.LEFT);
            // The first dot sits one pixel past the text, and each later dot sits dotWidth + 2
            // further right.
            int dotX = x + (stringWidth + 1);

            for(int d = 0; d < dotCount; ++d) {
                font.drawCharsAnchored(dotChars, dotX, textY, Graphics.TOP | Graphics.LEFT);
                dotX += dotWidth + 2;
            }

        }
    }

    public static boolean isReady() {
        // After resetState() clears waitCount, the first call counts up and returns false, and
        // every later call returns true.
        if (waitCount < 1) {
            ++waitCount;
            return false;
        } else {
            return true;
        }
    }
}
