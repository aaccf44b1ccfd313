/*
 * Shows a framed, scrollable block of wrapped text with an optional upper-cased heading, as one
 * static panel. showAt wraps the text to the text area width, shrinks and centres the frame when
 * the text is short, and works out how many lines fit. tickScroll moves scrollIndex on up and down
 * presses. paintContents draws the frame, heading and visible lines shifted by the menu slide,
 * plus arrows when more text lies above or below. Showing a new message replaces the previous one.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A window format used to display lines of text with an optional heading.
 */
public class MessagePanel {

    public static boolean active;
    public static String text;
    public static String heading;
    public static BitmapFont bodyFont;
    public static BitmapFont headingFont;
    /**
     * True draws a backdrop, centres lines and uses the scroll images; false left-aligns lines and
     * uses the title screen arrows.
     */
    public static boolean vertical = true;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    /**
     * Y of the first body line at the last paint, after the heading and half-line gap.
     */
    public static int textBaseY;
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Positions from setBounds before any slide; paintContents adds MenuScreen.slideOffset to
     * these on every paint.
     */
    public static int savedTextY;
    public static int savedFrameY;
    public static int visibleLines;
    /**
     * Index of the first line drawn; update keeps it between 0 and lineCount - visibleLines.
     */
    public static int scrollIndex;
    public static int lineCount;
    /**
     * Elements are: chars, offsets, lengths, widths.
     */
    public static char[][] lines;

    public static void init() {
    }

    public static void show(String text, String heading, BitmapFont font) {
        show(text, heading, font, true);
    }

    public static void show(String text, String heading, BitmapFont font, boolean vertical) {
        final int marginX = 4;
        // On a 240x320 screen the area is x 4, y 40, 232 by 240.
        final int marginY = Main.screenHeight / 8;
        MenuScreen.resetSlide();
        // The heading font is always the small font, whatever font is passed in.
        MessagePanel.headingFont = GameController.smallFont;
        MessagePanel.vertical = vertical;
       	MessagePanel.showAt(text, heading, font, marginX, marginY, Main.screenWidth - (marginX << 1), Main.screenHeight - (marginY << 1));
    }

    public static void showAt(String text, String heading, BitmapFont font, int x, int y, int width, int height) {
        // hideAll clears active as well, so it must run before active is set.
        ViewManager.hideAll();
        MessagePanel.active = true;
        MessagePanel.text = text;
        MessagePanel.heading = heading != null ? heading.toUpperCase() : heading;
        MessagePanel.bodyFont = font;
        // Bounds are set to the full area first because wrapping needs textWidth.
        setBounds(x, y, width, height);
        MessagePanel.lines = MessagePanel.bodyFont.wrapLines(text, MessagePanel.textWidth);
        // Row 1 holds one offset per wrapped line, so its length is the line count.
        MessagePanel.lineCount = MessagePanel.lines[1].length;
        // full is the frame height the text needs: the wrapped lines plus one, a half line and 12
        // pixels of padding. limited is the same sum for three lines. With 10-pixel lines and 5
        // lines, full is 77 and limited 57.
        int full = (MessagePanel.lineCount + 1) * font.getHeight() + font.getHeight() / 2 + 12;
        int limited = 4 * font.getHeight() + font.getHeight() / 2 + 12;
        if (MessagePanel.heading != null) {
            full += MessagePanel.headingFont.getHeight();
            limited += MessagePanel.headingFont.getHeight();
        }
        // Only text that fits gets a shrunk frame centred in the area: full 77 in a 240-pixel area
        // moves the top down by 81. Otherwise the frame keeps the whole area and the text scrolls.
        if (full < height) {
            // fit panel to contents, bounded to four-line minimum
            if (full > limited) {
                setBounds(x, y + (height - full) / 2, width, full);
            } else {
                setBounds(x, y + (height - limited) / 2, width, limited);
            }
        }

        // set up scrolling panel, calculating space used for one line
        int linesHeight = MessagePanel.textHeight;
        if (MessagePanel.heading != null) {
            linesHeight -= MessagePanel.headingFont.getHeight();
        }
        // One line height is held back for the half-line gap. A frame sized to full shows exactly
        // lineCount lines, e.g. (65 - 10) / 10 = 5.
        MessagePanel.visibleLines = (linesHeight - font.getHeight()) / font.getHeight();
        MessagePanel.visibleLines = Math.min(MessagePanel.visibleLines, MessagePanel.lineCount);
        MessagePanel.scrollIndex = 0;
    }

    public static void setBounds(int x, int y, int width, int height) {
        MessagePanel.frameX = x;
        MessagePanel.frameY = y;
        MessagePanel.frameWidth = width;
        MessagePanel.frameHeight = height;
        // Text is inset 16 pixels left and right and 6 pixels top and bottom, hence width - 32 and
        // height - 12.
        int pad = 16;
        MessagePanel.textX = x + pad;
        MessagePanel.textY = y + 6;
        MessagePanel.textWidth = width - (pad << 1);
        // While GameSession.textPending is set, the text starts goalPaintX further right and is
        // that much narrower.
        if (GameSession.textPending) {
            MessagePanel.textX += GoalTracker.goalPaintX;
            MessagePanel.textWidth -= GoalTracker.goalPaintX;
        }
        MessagePanel.textHeight = height - 12;
        // Saved so paintContents can rebuild the Y positions from the slide offset without
        // drifting.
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
        // Uses flags published by KeyInput.endFrame. Since isPressed tests any shared bit, the 2
        // and 8 keys scroll too, and up wins when both are present.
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
            // The bound is never negative because visibleLines is at most lineCount. With 40 lines
            // and 10 visible, presses step 0, 3, ..., 27, 30 and stop at 30.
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
        // Recomputed on each paint from the saved positions, so the whole panel follows the slide.
        MessagePanel.textY = savedTextY + MenuScreen.slideOffset;
        MessagePanel.frameY = savedFrameY + MenuScreen.slideOffset;
        int y = MessagePanel.textY;
        int x = MessagePanel.textX + (MessagePanel.textWidth >> 1);
        int centerAnchor = Graphics.TOP | Graphics.HCENTER;
        int leftAnchor = Graphics.TOP | Graphics.LEFT;
        int oneLineHeight = bodyFont.getHeight();

        // draw panel
        Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        // Drawn with the full screen as clip; the heading width passed is 0 when there is no
        // heading.
        MenuScreen.drawFrame(
                frameX,
                frameY,
                frameWidth,
                frameHeight,
                heading == null ? 0 : headingFont.stringWidth(heading),
                headingFont.getHeight(),
                vertical);

        // draw text
        Graphics2.setClip(MessagePanel.textX, MessagePanel.textY, MessagePanel.textWidth, MessagePanel.textHeight);
        if (heading != null) {
            // Centred on the frame rather than the text area, which differ when textPending shifts
            // the text.
            headingFont.drawStringAnchored(heading, frameX + frameWidth / 2, y, centerAnchor);
            y += headingFont.getHeight();
        }
        y += oneLineHeight >> 1;
        MessagePanel.textBaseY = y;

        // draw lines
        char[] chars = MessagePanel.lines[0];
        char[] offsets = MessagePanel.lines[1];
        char[] lengths = MessagePanel.lines[2];
        int anchor = centerAnchor;
        if (!vertical) {
            anchor = leftAnchor;
            x = MessagePanel.textX;
        }
        // Draws visibleLines lines from scrollIndex; update's bounds keep these indices within
        // lineCount.
        for (int ix = MessagePanel.scrollIndex; ix < MessagePanel.scrollIndex + MessagePanel.visibleLines; ix++) {
            bodyFont.drawChars(chars, offsets[ix], lengths[ix], x, y, MessagePanel.textX, MessagePanel.textY, MessagePanel.textWidth, MessagePanel.textHeight, anchor);
            y += oneLineHeight;
        }
        // The clip is reset so the arrows can be drawn on the frame edges, outside the text area.
        Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);

        // show scroll buttons at the window edges
        if (visibleLines < lineCount && scrollIndex + visibleLines != lineCount) {
            final int scrollOffset = 0;
            // Reached only while lines remain below the last visible one; the arrow hangs below
            // the frame's bottom edge.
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
