/*
 * Sends all drawing through one static Graphics, currentGraphics. Each method passes its arguments
 * unchanged to the Graphics method of the same name on whatever target setTarget last chose.
 * Nothing is checked, so setTarget must run before any other call. createBuffer makes an
 * off-screen image and its Graphics, but only setTarget changes where drawing goes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static wrapper of the Graphics every drawing call goes to.
 * With double buffering the frame is drawn on bufferGraphics (the Graphics of bufferImage)
 * and bufferImage is then copied to the screen Graphics.
 */
public class Graphics2 {

    /**
     * Off-screen image of the size given to createBuffer; each call replaces it with a new one.
     */
    public static Image bufferImage;
    /** Graphics of bufferImage. */
    public static Graphics bufferGraphics;
    /** Graphics that all drawing calls currently go to. */
    public static Graphics currentGraphics;

    public static void createBuffer(int width, int height) {
        // Image.createImage with a size gives a mutable image, the only kind whose getGraphics can
        // be drawn on.
        bufferImage = Image.createImage(width, height);
        bufferGraphics = bufferImage.getGraphics();
    }

    public static void setTarget(Graphics g) {
        // Only the reference is kept, so colour, font, clip and translation set later stay in g
        // itself and carry over to the next code that draws with g.
        currentGraphics = g;
    }

    public static void setColor(int color) {
        currentGraphics.setColor(color);
    }

    public static int getColor() {
        return currentGraphics.getColor();
    }

    public static void setFont(Font font) {
        currentGraphics.setFont(font);
    }

    public static void fillRect(int x, int y, int width, int height) {
        currentGraphics.fillRect(x, y, width, height);
    }

    public static void drawRect(int x, int y, int width, int height) {
        currentGraphics.drawRect(x, y, width, height);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        currentGraphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        currentGraphics.drawString(s, x, y, anchor);
    }

    public static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        currentGraphics.drawChars(chars, offset, length, x, y, anchor);
    }

    public static int getClipX() {
        return currentGraphics.getClipX();
    }

    public static int getClipY() {
        return currentGraphics.getClipY();
    }

    public static int getClipWidth() {
        return currentGraphics.getClipWidth();
    }

    public static int getClipHeight() {
        return currentGraphics.getClipHeight();
    }

    public static void setClip(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    /**
     * Moves the origin for all later calls and adds to any earlier translation; the negated values
     * undo it.
     */
    public static void translate(int x, int y) {
        currentGraphics.translate(x, y);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        currentGraphics.drawImage(image, x, y, anchor);
    }

    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        currentGraphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Reads width by height ARGB pixels from rgb, starting at offset, with each row scanLength
     * entries apart; if alpha is false the top byte is ignored.
     */
    public static void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
        currentGraphics.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
    }
}
