import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game on the first startApp and runs the
 * background actions of Main.runPendingAction on their own threads.
 */
public class GluMIDletBAL2 extends MIDlet implements Runnable {

    public GluMIDletBAL2() {}

    /**
     * Starts action idx (see Main.runPendingAction) on a new thread, kept in
     * Main.threads[idx] until the action is done.
     */
    public static void startAction(int idx, Object[] params) {
        // Index and parameters are stored before start(), so that run() on the new thread reads
        // them through Main.runPendingAction.
        Main.threadIndex = idx;
        Main.threadParams = params;
        Main.threads[idx] = new Thread(Main.midlet);
        Main.threads[idx].start();
    }

    public void run() {
        Main.runPendingAction();
    }

    protected void startApp() {
        // startApp is called again after every pause. Setup runs only on the first call, while
        // resume runs every time.
        if (Main.midlet == null) {
            Main.midlet = this;
            ResourceLoader.init();
            Main.loadConfig(true);
            Main.loadConfig(false);
            Display.getDisplay(this).setCurrent(Main.initDevice());
        }

        Main.resume();
    }

    protected void pauseApp() {
        Main.pause(true);
    }

    protected void destroyApp(boolean unconditional) {
        // Stops all sound when the MIDlet is destroyed.
        Main.loopThread = null;
        SoundPlayer.stopAll();
    }
}
