/*
 * Connects the platform's canvas callbacks to the game's static modules. paint points Graphics2 at
 * the supplied Graphics before Main.paint draws. Key events go to KeyInput with a pressed flag,
 * and size changes go to Main. Show and hide resume or pause Main unless Main.ignoreNotify is set.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the main loop, paints through Graphics2 and
 * passes keys, size changes and show/hide on to Main and KeyInput.
 */
public class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public static void openUrl(GluMIDletBAL2 midlet, String url) {
        try {
            // If the platform cannot handle the URL it throws ConnectionNotFoundException, which
            // is dropped here, so the call returns quietly.
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            ;
        }
    }

    public void run() {
        Main.run();
    }

    protected void paint(Graphics g) {
        // The target is set first, since every Graphics2 call draws on currentGraphics.
        Graphics2.setTarget(g);
        Main.paint();
    }

    protected void keyPressed(int keyCode) {
        KeyInput.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.handleKey(keyCode, false);
    }

    protected void sizeChanged(int w, int h) {
        Main.setScreenSize(w, h);
    }

    protected void showNotify() {
        if (!Main.ignoreNotify) {
            Main.resume();
        }
    }

    protected void hideNotify() {
        if (!Main.ignoreNotify) {
            Main.pause(true);
        }
    }
}
