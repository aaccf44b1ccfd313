import javax.microedition.lcdui.Graphics;

public class LoadingDots {
    public static boolean initialized;
    public static String title;
    public static BitmapFont font;
    public static int waitFrames;
    public static int textY;
    public static boolean hasProgress;
    private static int dotCount;
    private static int dotTimer;
    private static char[] dotChars = {'.'};
    public static int waitCount;

    public static void init() {
    }

    public static void start(String title, BitmapFont font, int textY, boolean hasProgress) {
        ViewManager.hideAll();
        initialized = true;
        LoadingDots.title = title;
        LoadingDots.font = font;
        LoadingDots.textY = textY;
        LoadingDots.hasProgress = hasProgress;
        dotTimer = 0;
        dotCount = 0;
    }

    public static void resetState() {
        start(null, GameController.font, Main.halfHeight, true);
        waitFrames = 0;
        waitCount = 0;
        SoundPlayer.stopAll();
    }

    public static void tick(int delta) {
        if (initialized) {
            dotTimer += delta;
            if (dotTimer >= 200) {
                dotTimer = 0;
                dotCount = (dotCount + 1) % 4;
            }
        }
    }

    public static void draw() {
        if (initialized) {
            if (hasProgress) {
                ClipStack.clear(0);
            }

            String text = title;
            if (title == null) {
                text = ResourceLoader.getString(570360726);
                MenuScreen.drawProgressBar(waitFrames);
            }

            int stringWidth = font.stringWidth(text);
            int dotWidth = font.measureChars(dotChars);
            int x = Main.screenWidth - font.stringWidth(text) >> 1;
            font.drawStringAnchored(text, x, textY, Graphics.TOP | Graphics.LEFT);
            int dotX = x + (stringWidth + 1);

            for(int d = 0; d < dotCount; ++d) {
                font.drawCharsAnchored(dotChars, dotX, textY, Graphics.TOP | Graphics.LEFT);
                dotX += dotWidth + 2;
            }

        }
    }

    public static boolean isReady() {
        if (waitCount < 1) {
            ++waitCount;
            return false;
        } else {
            return true;
        }
    }
}
