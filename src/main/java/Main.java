/*
 * Runs the application's device setup, configuration and main loop through static state.
 * initDevice creates the canvas and records its size, and loadConfig reads application properties
 * into flags and key codes. loadSettings and saveSettings keep the sound flag and settings in save
 * record 0. startControlLoop starts a thread with the canvas as its Runnable; run is the loop
 * body, which claims the single running slot, then on each pass waits for at least 10 ms, updates
 * the game under the midlet lock and repaints. pause and resume stop and restart that loop by
 * clearing loopThread and starting a new one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Main {

    /**
     * Feature switches read from properties: index 0 enables the upsell link and index 2 enables
     * demo mode.
     */
    public static final boolean[] features;
    public static GameCanvas canvas;
    public static GluMIDletBAL2 midlet;
    /**
     * Frame time in ms above which run requests a pause; 0 turns the check off.
     */
    public static int idleThreshold;
    /**
     * Minimum sleep per loop pass in ms; it is 0 until loadConfig sets it, with a default of 20.
     */
    public static int minDelay;
    /**
     * One slot per action index for runPendingAction, which dispatches on threadIndex and clears
     * that slot when done; threadParams[0] carries the URL for action 2.
     */
    public static Thread[] threads;
    public static int threadIndex;
    public static Object[] threadParams;
    public static boolean needsRepaint;
    /**
     * True until the first resume; while it is set, run neither updates nor repaints.
     */
    public static boolean paused;
    public static boolean redrawPending;
    public static int screenHeight;
    public static int screenWidth;
    public static int clearColor;
    public static int halfHeight;
    public static int halfWidth;
    public static boolean doubleBuffer;
    public static String pendingUrl;
    /**
     * lastTime is the time of the previous loop pass; frameDelta is the last accepted frame time,
     * which replaces any frame longer than a second.
     */
    private static long lastTime;
    private static long frameDelta;
    private static long totalTime;
    private static boolean busy;
    /**
     * Nonzero while runPendingAction is running; run then sleeps 100 ms per pass instead of
     * minDelay.
     */
    public static int actionDepth;
    /**
     * loopThread is the thread that should be running the loop and runningThread the one that is;
     * run exits when the two differ.
     */
    public static Thread loopThread;
    public static Thread runningThread;
    public static String defaultSettings;
    public static String wapType;
    public static String upsellUrl;
    public static char[] charBuffer;
    public static boolean cheatsEnabled;
    public static boolean cheatsHouseEnabled;
    public static boolean debugLoading;
    public static boolean initialized;
    public static boolean ignoreNotify;
    public static int canvasVariance;
    public static String version;
    public static boolean firstFrame;
    private static long pausedAt;
    private static boolean pendingPause;
    public static boolean releaseAllKeys;
    public static boolean soundLoop;
    public static int arrowsMenuSpace;
    public static int soundVolume;
    public static int multiplySoftsSize;
    public static int ribbonOffsetY;
    public static boolean softkeysLabelDisabled;
    static long fps;
    static boolean sampling;
    static boolean gcOnSample;
    static long freeKb;
    static long usedKb;
    public static boolean hold;
    public static boolean frozen;
    public static boolean resourcesReady;

    public Main() {}

    public static GameCanvas initDevice() {
        log("initDevice()");
        canvas = new GameCanvas();
        // Read before setScreenSize, which adds it to the reported height; a non-numeric value
        // throws NumberFormatException out of this method.
        canvasVariance = Integer.parseInt(getProperty(
            "Glu-Canvas-Variance", "0"));
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Actions: 0 sets up GameController animation, 2 opens the URL in threadParams[0] and exits
     * after 100 ms, 3 exits, 4 loads a level, and 6 starts a new game; any other index does
     * nothing. Exceptions are discarded, and the finally block always lowers actionDepth and frees
     * the slot.
     */
    public static void runPendingAction() {
        ++actionDepth;

        try {
            switch (threadIndex) {
                case 0:
                    GameController.initAnimation();
                    break;
                case 2:
                    midlet.platformRequest((String)threadParams[0]);
                    MathUtil.sleep(100L);
                    midlet.notifyDestroyed();
                    break;
                case 3:
                    midlet.notifyDestroyed();
                    break;
                case 4:
                    InputHandler.loadLevel();
                    break;
                case 6:
                    GameSession.startNewGame();
            }
        } catch (Exception exception) {
            ;
        } finally {
            --actionDepth;
            threads[threadIndex] = null;
        }

    }

    /**
     * With demo true, only the demo flag is read. The full pass (demo false) checks features[2]
     * before loading the demo settings, so the demo call has to come first for them to load.
     * Malformed numeric properties throw NumberFormatException to the caller.
     */
    public static void loadConfig(boolean demo) {
        if (demo) {
            features[2] = StringUtil.parseBoolean(getProperty("Glu-Demo-Enabled",
                    null));
        } else {
            version = getProperty("MIDlet-Version", "1.0.0");
            ResourceLoader.setGroup(getProperty("Glu-Locale", null));
            // When the properties are absent, the soft keys default to -6 and -7 and the back key
            // to 8.
            KeyInput.leftSoftKeyCode = Integer.parseInt(getProperty(
                "Glu-Left-Key-Code", String.valueOf(-6)));
            KeyInput.rightSoftKeyCode = Integer.parseInt(getProperty(
                    "Glu-Right-Key-Code", String.valueOf(-7)));
            KeyInput.cancelKeyCode = Integer.parseInt(getProperty(
                "Glu-Back-Key-Code", String.valueOf(8)));
            // The remap list is space-separated integers. It is used only when it has an even
            // number of entries, so 1 2 3 is ignored, and any non-number aborts parsing and leaves
            // keyRemap as it was.
            String keyTrans = getProperty("Glu-Key-Trans", null);

            try {
                if (keyTrans != null && !keyTrans.equals("")) {
                    String[] parts = StringUtil.split(keyTrans, 32);

                    if ((parts.length & 1) == 0) {
                        int[] codes = new int[parts.length];

                        for (int i = 0; i < codes.length; ++i) {
                            codes[i] = Integer.parseInt(parts[i]);
                        }

                        KeyInput.keyRemap = codes;
                    }
                }
            } catch (Exception exception) {
                ;
            }

            KeyInput.setMirrored(StringUtil.parseBoolean(getProperty(
                        "Glu-Softkey-Reverse",
                        null)));
            wapType = getProperty("Glu-Wap-Type", "0");

            // The value push is stored as 2.
            if (wapType.equals("push")) {
                wapType = "2";
            }

            if (features[2]) {
                DemoMode.loadConfig();
            }

            ignoreNotify = StringUtil.parseBoolean(getProperty(
                        "Glu-Ignore-Notify",
                        null));
            features[0] = StringUtil.parseBoolean(getProperty(
                        "Glu-Upsell-Enabled",
                        null));

            if (features[0]) {
                // The upsell URL is read only when upsell is enabled; otherwise the field keeps
                // its previous value.
                upsellUrl = getProperty("Glu-Upsell-URL", null);
            }

            doubleBuffer = StringUtil.parseBoolean(getProperty(
                        "Glu-Use-Double-Buffer",
                        null));
            softkeysLabelDisabled = StringUtil.parseBoolean(getProperty(
                        "Glu-Softkeys-Label-Disable",
                        null));
            cheatsEnabled = StringUtil.parseBoolean(getProperty(
                        "Glu-Cheats-Enable", null));
            cheatsHouseEnabled = StringUtil.parseBoolean(getProperty(
                        "Glu-cheats-house-enable",
                        null));
            debugLoading = StringUtil.parseBoolean(getProperty(
                        "Glu-debug-loading-enable",
                        null));
            ResourceLoader.stringIdsInline = StringUtil.parseBoolean(getProperty(
                        "Glu-Test-Localisation",
                        null));
            idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold",
                    "0"));
            minDelay = Integer.parseInt(getProperty("Glu-Minimum-Delay", "20"));
            releaseAllKeys = StringUtil.parseBoolean(getProperty(
                        "Glu-Release-All-Keys",
                        null));
            soundLoop = StringUtil.parseBoolean(getProperty(
                "Glu-Sound-Support-Loop", "true"));
            arrowsMenuSpace = Integer.parseInt(getProperty(
                        "Glu-Arrows-Menu-Space", "0"));
            soundVolume = Integer.parseInt(getProperty("Glu-Sound-Volume", "70"));
            multiplySoftsSize = Integer.parseInt(getProperty(
                        "Glu-Multiply-Softs-Size",
                        "1"));
            ribbonOffsetY = Integer.parseInt(getProperty("Glu-Ribbon-Offset-Y",
                    "0"));
        }

    }

    /**
     * Record 0 holds the sound flag followed by SettingsStore data. An IOException deletes the
     * record and falls back to defaults taken from defaultSettings, so that field must be set
     * before this runs. Demo play limits are set up afterwards in both cases.
     */
    public static void loadSettings() {
        boolean loaded = false;

        if (SaveStore.hasData(0)) {
            ByteArrayInputStream bytearrayinputstream = null;
            DataInputStream datainputstream = null;

            try {
                log("loadSettings() Loading...");
                bytearrayinputstream = new ByteArrayInputStream(SaveStore.getData(0, 1));
                datainputstream = new DataInputStream(bytearrayinputstream);
                SoundPlayer.playbackEnabled = datainputstream.readBoolean();
                SettingsStore.readSettings(datainputstream);
                loaded = true;
            } catch (IOException ioexception) {
                SaveStore.deleteData(0);
            } finally {
                try {
                    if (bytearrayinputstream != null) {
                        bytearrayinputstream.close();
                    }

                    if (datainputstream != null) {
                        datainputstream.close();
                    }
                } catch (IOException ioexception1) {
                    ;
                }

            }
        }

        if (!loaded) {
            log("loadSettings() Using default settings...");
            SoundPlayer.playbackEnabled = false;
            SettingsStore.defaults = defaultSettings;
            SettingsStore.reset();
        }

        if (features[2]) {
            DemoMode.initPlayLimit();
        }

    }

    /**
     * Writes the same layout that loadSettings reads; write failures are silently dropped.
     */
    public static void saveSettings() {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;

        try {
            log("saveSettings() Saving settings...");
            bytearrayoutputstream = new ByteArrayOutputStream(512);
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(SoundPlayer.playbackEnabled);
            SettingsStore.writeSettings(dataoutputstream);

            // pad the record to a fixed 512 bytes
            for (int i = 512 - bytearrayoutputstream.size(); i-- > 0;) {
                bytearrayoutputstream.write(0);
            }

            // If the settings exceed 512 bytes, the padding loop does not run and the longer
            // record is stored as is.
            bytearrayoutputstream.close();
            SaveStore.putData(0, 1, bytearrayoutputstream.toByteArray());
        } catch (IOException ioexception) {
            ;
        } finally {
            try {
                if (bytearrayoutputstream != null) {
                    bytearrayoutputstream.close();
                }

                if (dataoutputstream != null) {
                    dataoutputstream.close();
                }
            } catch (IOException ioexception1) {
                ;
            }

        }

    }

    // the game draws its own soft-key bar and adds no Commands: the canvas stays full
    // screen (both callers, GameController states 3 and 4, pass false)
    public static void setFullScreen(boolean fullScreen) {
        canvas.setFullScreenMode(true);
    }

    /**
     * canvasVariance is added to every reported height. The back buffer is recreated only when it
     * is missing or the new size is larger in either dimension, so a smaller size keeps the
     * existing buffer. Game.onResize runs only once the controller state reaches 100.
     */
    public static void setScreenSize(int width, int height) {
        height += canvasVariance;

        if (doubleBuffer && (Graphics2.bufferImage == null || height > screenHeight || width > screenWidth)) {
            Graphics2.createBuffer(width, height);
        }

        screenWidth = width;
        // The unsigned shift halves the size, e.g. 240 gives 120.
        halfWidth = width >>> 1;
        screenHeight = height;
        halfHeight = height >>> 1;

        if (GameController.state >= 100) {
            Game.onResize();
        }

    }

    public static void startControlLoop() {
        // lastTime is reset so the first pass measures from now, and frameDelta 1000 is the
        // fallback if the first frame exceeds a second.
        lastTime = System.currentTimeMillis();
        frameDelta = 1000L;
        log("startControlLoop() starting thread loop");
        loopThread = new Thread(canvas);
        loopThread.start();
    }

    public static void run() {
        Thread thread = Thread.currentThread();

        // Waits, polling every 50 ms while holding the canvas lock, until any earlier loop thread
        // has cleared runningThread; if loopThread has been replaced in the meantime, this thread
        // gives up.
        synchronized (canvas) {
            for (; runningThread != null; MathUtil.sleep(50L)) {
                if (loopThread != thread) {
                    return;
                }
            }

            runningThread = thread;
        }

        log("run() started");

        while (true) {
            redrawPending = false;
            long elapsed;
            long now;

            // Spins until at least 10 ms have passed since the previous pass, so elapsed is at
            // least 10 on each pass.
            while ((elapsed = (now = System.currentTimeMillis()) - lastTime) < 10L) {
                ;
            }

            lastTime = now;

            // fps holds 10000 divided by the frame time, e.g. 50 ms gives 200.
            if (elapsed != 0L && Main.sampling) {
                fps = 10000L / elapsed;
            }

            if (gcOnSample && sampling) {
                collectGarbage();
                freeKb = Runtime.getRuntime().freeMemory();
                // Used memory is total minus free, computed before the 10-bit shift; both figures
                // are then converted from bytes to KB.
                usedKb = Runtime.getRuntime().totalMemory() - freeKb >> 10;
                freeKb >>= 10;
            }

            // A non-forced pause only pauses input and marks a redraw; the loop keeps running.
            if (idleThreshold > 0 && elapsed > idleThreshold) {
                log("run() Trying to pause due to inactivity.");
                pause(false);
            }

            // A frame longer than a second, such as one after a stall, is replaced by the previous
            // frame time so the update does not jump ahead.
            if (elapsed > 1000L) {
                elapsed = frameDelta;
            }

            frameDelta = elapsed;

            // Updates run under the midlet lock, the same lock paint takes, so game state is not
            // changed while a frame is drawn.
            if (!paused && !Main.frozen && !busy) {
                synchronized (midlet) {
                    Registry.ignore((int)elapsed);
                    KeyInput.endFrame((int)elapsed);
                    GameController.update((int)elapsed);
                }

                // State 38 ends the program: the loop thread is cleared, sound stops, and a
                // pending URL is opened before the midlet is destroyed.
                if (GameController.state == 38) {
                    log("run() Ending program execution now.");
                    loopThread = null;
                    SoundPlayer.stopAll();

                    if (pendingUrl != null) {
                        log("run() Pushing URL )");
                        log(pendingUrl);
                        GameCanvas.openUrl(midlet, pendingUrl);
                        pendingUrl = null;
                        midlet.notifyDestroyed();
                    } else {
                        log("run() Exitting application here.");
                        midlet.notifyDestroyed();
                    }
                }
            } else {
                MathUtil.sleep(50L);
            }

            if (!paused) {
                needsRepaint = true;

                // Calling paint with the buffer as target renders the scene into the buffer; when
                // paint later runs with any other target, it takes its first branch and copies the
                // buffer to the screen.
                if (doubleBuffer && Graphics2.bufferGraphics != null) {
                    Graphics2.setTarget(Graphics2.bufferGraphics);
                    paint();
                }

                canvas.repaint();
                canvas.serviceRepaints();
            }

            // The delay is 100 ms while an action runs. Otherwise the first term is negative
            // because elapsed is at least 10, so the delay comes out as minDelay.
            long delay = 100L;

            if (actionDepth == 0) {
                delay = Math.max(0L - elapsed, minDelay);
            }

            totalTime += elapsed;

            if (delay > 0L) {
                MathUtil.sleep(delay);
            }

            // pause(true), program exit or a new startControlLoop replace loopThread; clearing
            // runningThread here lets a waiting new thread take over.
            if (loopThread != runningThread) {
                log("run() Thread ending.");
                runningThread = null;

                return;
            }
        }
    }

    /**
     * Takes the midlet lock so drawing never overlaps an update; any Throwable from drawing is
     * discarded.
     */
    public static void paint() {
        try {
            synchronized (midlet) {
                if (doubleBuffer && Graphics2.currentGraphics != Graphics2.bufferGraphics) {
                    if (Graphics2.bufferImage != null) {
                        Graphics2.drawImage(Graphics2.bufferImage, 0, 0, 0);
                    }
                } else {
                    // The first frame, and the first frame after a pause, clears the screen before
                    // drawing.
                    if (firstFrame) {
                        ClipStack.resetClip();
                        ClipStack.clear(Main.clearColor);
                        firstFrame = false;
                    }

                    GameController.render();
                    KeyInput.paintSoftKeys();

                    // redrawPending, set by pause and cleared at the start of each loop pass,
                    // clears the screen after the frame is drawn.
                    if (redrawPending) {
                        ClipStack.resetClip();
                        ClipStack.clear(Main.clearColor);
                    }
                }

                needsRepaint = false;
            }
        } catch (Throwable throwable) {
            ;
        }

    }

    /**
     * force stops the loop (run exits when it sees loopThread null), sets paused, blocks loading,
     * stops sound, and sets GameController.pendingSound when soundLoop is on. In both modes, input
     * is paused, all keys are released and the next frame is cleared; calling this while already
     * paused only marks a redraw.
     */
    protected static void pause(boolean force) {
        try {
            log("pause()");

            if (!paused) {
                if (force) {
                    loopThread = null;
                    paused = true;
                    ResourceLoader.loadPaused = true;
                    SoundPlayer.stopAll();

                    if (soundLoop) {
                        GameController.pendingSound = true;
                    }
                }

                InputHandler.paused = true;
                KeyInput.releaseFlag(-1);
                firstFrame = true;
            }

            redrawPending = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Restarts the loop only after a forced pause; the new thread waits in run until the old one
     * has left.
     */
    protected static void resume() {
        log("resume()");

        if (paused) {
            paused = false;
            ResourceLoader.loadPaused = false;
            startControlLoop();
        }

    }

    /**
     * Missing properties return defaultValue; present ones are trimmed.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = midlet.getAppProperty(key);

        if (value == null) {
            return defaultValue;
        } else {
            return value.trim();
        }
    }

    private static void log(String message) {}

    static {
        features = new boolean[3];
        idleThreshold = 0;
        minDelay = 0;
        threads = new Thread[7];
        needsRepaint = true;
        // paused starts true, so nothing updates until the first resume, and minDelay stays 0
        // until loadConfig runs.
        paused = true;
        redrawPending = false;
        clearColor = 0;
        pendingUrl = null;
        busy = false;
        actionDepth = 0;
        charBuffer = new char[10];
        initialized = true;
        ignoreNotify = true;
        firstFrame = true;
        pausedAt = 0L;
        pendingPause = false;
        releaseAllKeys = false;
        soundLoop = true;
        softkeysLabelDisabled = false;
        hold = false;
        frozen = false;
    }
}
