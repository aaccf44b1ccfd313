import javax.microedition.lcdui.Graphics;

/**
 * A window format used to display lines of text with an optional title.
 */
public class MessagePanel {

    public static boolean active;
    public static String title;
    public static String subtitle;
    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static boolean vertical = true;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textBaseY;
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static int savedTextY;
    public static int savedFrameY;
    public static int visibleLines;
    public static int scrollIndex;
    public static int lineCount;
    /**
     * Elements are: chars, offsets, widths.
     */
    public static char[][] lines;

    public static void init() {
    }

    public static void show(String title, String body, BitmapFont font) {
        show(title, body, font, true);
    }

    public static void show(String title, String body, BitmapFont font, boolean vertical) {
        final int margin = 4;
        final int fontHeight = Main.screenHeight / 8;
        MenuScreen.resetScroll();
        MessagePanel.titleFont = GameController.smallFont;
        MessagePanel.vertical = vertical;
       	MessagePanel.showAt(title, body, font, margin, fontHeight, Main.screenWidth - (margin << 1), Main.screenHeight - (fontHeight << 1));
    }

    public static void showAt(String title, String body, BitmapFont font, int x, int y, int width, int height) {
        ViewManager.hideAll();
        MessagePanel.active = true;
        MessagePanel.title = title;
        MessagePanel.subtitle = body != null ? body.toUpperCase() : body;
        MessagePanel.bodyFont = font;
        setBounds(x, y, width, height);
        MessagePanel.lines = MessagePanel.bodyFont.wrapLines(title, MessagePanel.textWidth);
        MessagePanel.lineCount = MessagePanel.lines[1].length;
        int full = (MessagePanel.lineCount + 1) * font.getHeight() + font.getHeight() / 2 + 12;
        int limited = 4 * font.getHeight() + font.getHeight() / 2 + 12;
        if (MessagePanel.subtitle != null) {
            full += MessagePanel.titleFont.getHeight();
            limited += MessagePanel.titleFont.getHeight();
        }
        if (full < height) {
            // fit panel to contents, bounded to four-line minimum
            if (full > limited) {
                setBounds(x, y + (height - full) / 2, width, full);
            } else {
                setBounds(x, y + (height - limited) / 2, width, limited);
            }
        }

        // set up scrolling panel, calculating space used for one line
        int bounds = MessagePanel.textHeight;
        if (MessagePanel.subtitle != null) {
            bounds -= MessagePanel.titleFont.getHeight();
        }
        MessagePanel.visibleLines = (bounds - font.getHeight()) / font.getHeight();
        MessagePanel.visibleLines = Math.min(MessagePanel.visibleLines, MessagePanel.lineCount);
        MessagePanel.scrollIndex = 0;
    }

    public static void setBounds(int x, int y, int width, int height) {
        MessagePanel.frameX = x;
        MessagePanel.frameY = y;
        MessagePanel.frameWidth = width;
        MessagePanel.frameHeight = height;
        int pad = 16;
        MessagePanel.textX = x + pad;
        MessagePanel.textY = y + 6;
        MessagePanel.textWidth = width - (pad << 1);
        if (GameSession.textPending) {
            MessagePanel.textX += GoalTracker.goalPaintX;
            MessagePanel.textWidth -= GoalTracker.goalPaintX;
        }
        MessagePanel.textHeight = height - 12;
        MessagePanel.savedTextY = MessagePanel.textY;
        MessagePanel.savedFrameY = MessagePanel.frameY;
    }

    public static void tickScroll(int delta) {
        if (!MessagePanel.active) {
            return;
        }
        MenuScreen.advanceSlide(delta);
        MessagePanel.update(delta);
    }

    public static void update(int delta) {
        if (KeyInput.isPressed(KeyInput.KEY_UP)) {
            if (MessagePanel.lineCount > 35) {
                MessagePanel.scrollIndex -= 3;
            } else {
                MessagePanel.scrollIndex--;
            }
            MessagePanel.scrollIndex = Math.max(0, MessagePanel.scrollIndex);
        } else if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
            if (MessagePanel.lineCount > 35) {
                MessagePanel.scrollIndex += 3;
            } else {
                MessagePanel.scrollIndex++;
            }
            MessagePanel.scrollIndex = Math.min(MessagePanel.scrollIndex, lineCount - visibleLines);
        }
    }

    public static void paintPanel() {
        if (!MessagePanel.active) {
            return;
        }
        if (vertical) {
            MenuScreen.drawBackdrop();
        }
        paintContents();
    }

    public static void paintContents() {
        MessagePanel.textY = savedTextY + MenuScreen.slideOffset;
        MessagePanel.frameY = savedFrameY + MenuScreen.slideOffset;
        int y = MessagePanel.textY;
        int x = MessagePanel.textX + (MessagePanel.textWidth >> 1);
        int centerOffset = Graphics.TOP | Graphics.HCENTER;
        int leftOffset = Graphics.TOP | Graphics.LEFT;
        int oneLineHeight = bodyFont.getHeight();

        // draw panel
        Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        MenuScreen.drawFrame(
                frameX,
                frameY,
                frameWidth,
                frameHeight,
                subtitle == null ? 0 : titleFont.stringWidth(subtitle),
                titleFont.getHeight(),
                vertical);

        // draw text
        Graphics2.setClip(MessagePanel.textX, MessagePanel.textY, MessagePanel.textWidth, MessagePanel.textHeight);
        if (subtitle != null) {
            titleFont.drawStringAnchored(subtitle, frameX + frameWidth / 2, y, centerOffset);
            y += titleFont.getHeight();
        }
        y += oneLineHeight >> 1;
        MessagePanel.textBaseY = y;

        // draw lines
        char[] chars = MessagePanel.lines[0];
        char[] offsets = MessagePanel.lines[1];
        char[] widths = MessagePanel.lines[2];
        int anchor = centerOffset;
        if (!vertical) {
            anchor = leftOffset;
            x = MessagePanel.textX;
        }
        for (int ix = MessagePanel.scrollIndex; ix < MessagePanel.scrollIndex + MessagePanel.visibleLines; ix++) {
            bodyFont.drawChars(chars, offsets[ix], widths[ix], x, y, MessagePanel.textX, MessagePanel.textY, MessagePanel.textWidth, MessagePanel.textHeight, anchor);
            y += oneLineHeight;
        }
        Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);

        // show scroll buttons at the window edges
        if (visibleLines < lineCount && scrollIndex + visibleLines != lineCount) {
            final int scrollOffset = 0;
            if (vertical) {
                ViewManager.scrollDownImage.drawFrame(frameX + (frameWidth >> 1), frameY + frameHeight, Graphics.TOP | Graphics.HCENTER, 0);
            } else {
                TitleScreen.rightArrow.drawAt(frameX + (frameWidth >> 1), frameY + frameHeight + scrollOffset);
            }
        }
        if (MessagePanel.scrollIndex != 0) {
            final int scrollOffset = 0;
            if (vertical) {
                ViewManager.scrollUpImage.drawFrame(frameX + (frameWidth >> 1), frameY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            } else {
                TitleScreen.leftArrow.drawAt(frameX + (frameWidth >> 1), frameY - scrollOffset);
            }
        }
    }
}
