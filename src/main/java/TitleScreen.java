/**
 * Runs a text panel that opens by growing from zero size, then idles with looping arrow
 * animations, a wobble value, an optional spinner beside it and an optional bar sprite in its
 * corner. startScreen() resolves the text and heading, and begin() lays them out in MessagePanel
 * and takes its frame as the target size. update() first grows panelWidthStep and panelHeightStep
 * over 300 time units, then sets introDone and advances the arrows. handleInput() consumes keys
 * while active, scrolling or closing the panel, and pause() and resume() keep the scroll position
 * and GameSession.textPending across a break. All state is static, and init() must have created
 * the arrows before update() reaches the idle phase.
 */
public class TitleScreen {
    public static int panelWidth;
    public static int panelHeight;
    public static String text;
    public static String heading;
    public static int timer;
    public static int wobble;
    public static SpriteAnimator leftArrow;
    public static SpriteAnimator rightArrow;
    public static int panelLeft;
    public static int panelTop;
    public static int panelWidthStep;
    public static int panelHeightStep;
    public static int savedScrollIndex;
    public static boolean savedTextPending;
    public static boolean active;
    public static boolean paused;
    public static boolean introDone;
    public static boolean spinnerEnabled;
    public static SpriteAnimator spinner;
    public static boolean hasBar;
    public static SpriteAnimator bar;

    public static void init(int spinnerOffset, boolean enabled) {
        spinnerEnabled = enabled;
        if (spinnerEnabled) {
            spinner = new SpriteAnimator(21, 0);
            spinner.playCurrent(1 + spinnerOffset);
        }

        // The bar animator is built only once and reused by later init() calls.
        if (bar == null) {
            bar = new SpriteAnimator(20, 0);
            bar.playCurrent(18);
        }

        leftArrow = new SpriteAnimator(14, 0);
        leftArrow.play(11, true);
        rightArrow = new SpriteAnimator(14, 0);
        rightArrow.play(12, true);
        introDone = true;
    }

    public static void startScreen(int titleId, String titleText, int headingId) {
        text = "";
        heading = "";
        if (titleText != null) {
            text = titleText;
        } else {
            text = ResourceLoader.getString(titleId);
        }

        if (headingId > 0) {
            heading = ResourceLoader.getString(headingId);
        } else {
            heading = ResourceLoader.getString(570360331);
        }

        begin(text, heading);
        // Starts the opening 100 units in, so the first frame is already partly grown.
        update(100);
    }

    public static void begin(String titleText, String headingText) {
        timer = 0;
        active = true;
        introDone = false;
        paused = false;
        // Lays out the stored text and heading fields, which startScreen() sets first, and copies
        // the resulting frame as the target size.
        MessagePanel.show(text, heading, GameSession.font, false);
        MessagePanel.active = false;
        MessagePanel.headingFont = GameSession.font;
        panelWidth = MessagePanel.frameWidth;
        panelHeight = MessagePanel.frameHeight;
        panelLeft = MessagePanel.frameX;
        panelTop = MessagePanel.frameY;
        // A bar adds its height and shifts the top up by half to stay centered: a 20-high bar adds
        // 20 and raises the top by 10.
        if (hasBar) {
            bar.measure();
            panelHeight += SpriteAnimator.bounds[5];
            panelTop -= SpriteAnimator.bounds[5] / 2;
        }

    }

    public static void update(int delta) {
        if (active) {
            if (introDone) {
                timer += delta;
                // The mask keeps the timer in 0..1023, wrapping it for the oscillation.
                timer &= 1023;
                wobble = MathUtil.oscillate(timer, 1023, 360, 4);
                rightArrow.advance(delta);
                leftArrow.advance(delta);
            } else {
                timer += delta;
                stepWidth(timer, panelWidth, 300);
                stepHeight(timer, panelHeight, 300);
                // Overshoot past 300 is dropped, and the idle phase restarts its timer at 0.
                if (timer >= 300) {
                    timer = 0;
                    introDone = true;
                }
            }

            MessagePanel.update(delta);
        }
    }

    public static boolean handleInput() {
        if (!active) {
            return false;
        } else if (KeyInput.isPressed(KeyInput.KEY_POUND)) {
            return false;
        } else {
            if (KeyInput.isPressed(16)) {
                // All lines are shown once scrollIndex + visibleLines reaches lineCount. With 10
                // lines, 4 visible and scroll 6 the panel closes; otherwise a down press is
                // injected to scroll.
                if (MessagePanel.scrollIndex + MessagePanel.visibleLines >= MessagePanel.lineCount) {
                    boolean finished = finish();
                    if (GameSession.textPending && finished) {
                        GameSession.goalsQueued = false;
                        GameSession.textPending = false;
                    }
                } else {
                    KeyInput.pressFlag(KeyInput.KEY_DOWN);
                }
            }

            return true;
        }
    }

    public static void render() {
        if (active && !paused) {
            MenuScreen.slideOffset = 0;
            MessagePanel.setBounds(panelLeft, panelTop, panelWidthStep, panelHeightStep);
            MessagePanel.paintContents();
            if (spinner != null && spinnerEnabled) {
                spinner.measure();
                // The spinner sits to the right of the growing panel and is pushed left to the
                // screen edge if it would overflow.
                if (panelLeft + panelWidthStep + SpriteAnimator.bounds[4] > Main.screenWidth) {
                    spinner.drawAt(Main.screenWidth - SpriteAnimator.bounds[4], MessagePanel.frameY);
                } else {
                    spinner.drawAt(panelLeft + panelWidthStep, MessagePanel.frameY);
                }
            }

            if (hasBar) {
                bar.measure();
                bar.drawAt(panelLeft + panelWidthStep - SpriteAnimator.bounds[4], panelTop + panelHeightStep - SpriteAnimator.bounds[5] + Main.ribbonOffsetY);
            }

        }
    }

    public static boolean stepWidth(int elapsed, int targetWidth, int duration) {
        boolean done = false;
        panelWidthStep = MathUtil.fixedToInt(MathUtil.sinRamp(elapsed, duration, 90, targetWidth));
        if (panelWidthStep >= targetWidth) {
            panelWidthStep = targetWidth;
            done = true;
        } else if (elapsed >= duration) {
            panelWidthStep = targetWidth;
            done = true;
        }

        // The right edge stays where the centered full panel ends, so the panel grows leftward. A
        // 240-wide screen and panelWidth 200 fix the right edge at 220, and a step of 50 gives a
        // left of 170.
        panelLeft = Main.screenWidth - (Main.screenWidth - panelWidth) / 2 - panelWidthStep;
        return done;
    }

    public static boolean stepHeight(int elapsed, int targetHeight, int duration) {
        boolean done = false;
        panelHeightStep = MathUtil.fixedToInt(MathUtil.sinRamp(elapsed, duration, 90, targetHeight));
        if (panelHeightStep >= targetHeight) {
            panelHeightStep = targetHeight;
            done = true;
        } else if (elapsed >= duration) {
            panelHeightStep = targetHeight;
            done = true;
        }

        return done;
    }

    public static boolean finish() {
        return tryFinish(false);
    }

    public static boolean tryFinish(boolean force) {
        boolean finished = false;
        // Closing is refused during the opening animation; otherwise the screen resets and reports
        // true.
        if (!introDone) {
            return finished;
        } else {
            if (1 != 0 || force) {
                reset();
                finished = true;
            }

            return finished;
        }
    }

    public static void clearSpinner() {
        spinner = null;
    }

    public static void reset() {
        panelLeft = 0;
        panelTop = 0;
        panelWidthStep = 0;
        panelHeightStep = 0;
        active = false;
        // hasBar is cleared, so each screen must enable its bar again.
        hasBar = false;
        introDone = true;
        paused = false;
    }

    public static void pause() {
        if (active) {
            paused = true;
            savedScrollIndex = MessagePanel.scrollIndex;
            savedTextPending = GameSession.textPending;
            // textPending is held off while paused, and resume() restores it.
            GameSession.textPending = false;
        }
    }

    public static void resume() {
        if (paused) {
            GameSession.textPending = savedTextPending;
            begin(text, heading);
            MessagePanel.scrollIndex = savedScrollIndex;
            // begin() restarts the timer, and a 10000 step exceeds the 300-unit opening, so the
            // panel reappears fully grown.
            update(10000);
        }
    }
}
