/*
 * Draws the top-of-screen message banner and the status HUD beneath it, all through static state.
 * init builds the sprite animators and derives the meter, icon and minimap geometry from their
 * measured bounds. showMessage accepts a text by priority and starts the banner sliding in. update
 * advances the slide and the text's sideways motion each frame, and hides the banner or resets the
 * message when a timed mode ends. draw paints the banner band and pushes the HUD down by the
 * banner's current height; release drops the sprites, so init must run again before drawHud is
 * used.
 */
import javax.microedition.lcdui.Graphics;

public class HudOverlay {

    /**
     * Current height of the black banner band in pixels, from 0 up to the font height; draw also
     * uses it as the vertical offset of the whole HUD.
     */
    public static int bannerY;
    public static int meterLeftX;
    public static int meterRightX;
    public static int iconX;
    public static int iconY;
    /**
     * Threshold for new messages: a message is accepted only when its priority is not greater than
     * this, so lower numbers win; reset sets it back to 5.
     */
    public static int priority;
    /**
     * active is whether the banner is shown or sliding in; isAnimating is true while the 200 ms
     * slide in or out runs, and every setActive call sets it.
     */
    public static boolean active;
    public static boolean isAnimating;
    public static boolean isSticky;
    public static boolean hudVisible;
    public static boolean isReversed;
    /**
     * Milliseconds into the current 200 ms slide; set back to 0 when the slide completes.
     */
    public static int animTimer;
    public static int textX;
    /**
     * Milliseconds the current message has been shown; the timed modes in update read it, and some
     * of them clamp or wrap it.
     */
    public static int elapsed;
    public static int textWidth;
    /**
     * Text motion chosen by the caller: 2 slides in, holds, slides out, then hides; 3 is similar
     * but only resets; 4 slides in and stays; other values slide to centre and stay.
     */
    public static int animMode;
    public static String text;
    public static int textId;
    public static SpriteAnimator iconSprite;
    public static SpriteAnimator bgSprite;
    public static SpriteAnimator meterSprite;
    public static SpriteAnimator hudSprite;
    public static SpriteAnimator cursorSprite;
    public static SpriteAnimator minimapSprite;
    public static SpriteAnimator markerSprite;
    public static int minimapX;
    public static int minimapY;
    public static int minimapWidth;
    public static int minimapHeight;

    public HudOverlay() {}

    public static void init(boolean reversed) {
        active = false;
        isAnimating = false;
        isReversed = reversed;
        // Scratch animator used only to measure layout frames 3 and 4. measure fills the shared
        // static SpriteAnimator.bounds array, so each read of bounds below must come right after
        // its matching measure call.
        SpriteAnimator layoutSprite = new SpriteAnimator(20, 0);

        meterSprite = new SpriteAnimator(20, 0);
        meterSprite.playCurrent(13);
        cursorSprite = new SpriteAnimator(20, 0);
        cursorSprite.playCurrent(14);
        hudSprite = new SpriteAnimator(20, 0);
        hudSprite.playCurrent(12);
        iconSprite = new SpriteAnimator(20, 0);
        iconSprite.playCurrent(2);
        layoutSprite.playCurrent(3);
        layoutSprite.measure();
        // Frame 3's origin positions both the HUD frame and the meter. The meter is then measured
        // to get its left and right edges, which drawHud uses for clipping and for the par cursor.
        hudSprite.setPosition(SpriteAnimator.bounds[0],
                              SpriteAnimator.bounds[1]);
        meterSprite.setPosition(SpriteAnimator.bounds[0],
                                SpriteAnimator.bounds[1]);
        meterSprite.measure();
        meterLeftX = SpriteAnimator.bounds[0];
        meterRightX = SpriteAnimator.bounds[2];
        layoutSprite.playCurrent(4);
        layoutSprite.measure();
        // The icon is placed at frame 4's origin, then iconX moves to 2 px past the icon's
        // measured right edge, where drawHud writes the appeal label; for example, a right edge of
        // 30 gives a label x of 32.
        HudOverlay.iconX = SpriteAnimator.bounds[0];
        HudOverlay.iconY = SpriteAnimator.bounds[1];
        iconSprite.setPosition(HudOverlay.iconX, HudOverlay.iconY);
        iconSprite.measure();
        HudOverlay.iconX = SpriteAnimator.bounds[2] + 2;
        bgSprite = new SpriteAnimator(20, 0);
        bgSprite.playCurrent(1);
        bgSprite.setPosition(0, 0);
        bgSprite.measure();
        // Height of the background frame, used to seat the minimap just below it.
        int bgHeight = SpriteAnimator.bounds[5];

        minimapSprite = new SpriteAnimator(20, 0);
        minimapSprite.playCurrent(24);
        minimapSprite.measure();
        // Minimap size is the frame's measured extent plus its origin offset on both sides; for
        // example, an extent of 56 with an offset of 2 gives 60.
        minimapWidth = SpriteAnimator.bounds[4] + SpriteAnimator.bounds[0] * 2;
        minimapHeight = SpriteAnimator.bounds[5] + SpriteAnimator.bounds[1] * 2;
        // Right-aligns the minimap: with a 240 px screen and a measured right edge of 60, it sits
        // at x = 179.
        minimapSprite.setPosition(Main.screenWidth - 1 - SpriteAnimator.bounds[2],
                                  bgHeight - SpriteAnimator.bounds[1]);
        // Cached so drawHud can place the city markers and the viewport frame relative to the
        // minimap.
        minimapX = minimapSprite.positionX;
        minimapY = minimapSprite.positionY;
        markerSprite = new SpriteAnimator(20, 0);
        markerSprite.playCurrent(25);
    }

    public static void release() {
        iconSprite = null;
        bgSprite = null;
        meterSprite = null;
        hudSprite = null;
        cursorSprite = null;
        minimapSprite = null;
        markerSprite = null;
    }

    /**
     * Clears the message and reopens the queue to any priority up to 5; update calls this on every
     * frame while the banner is inactive.
     */
    public static void reset() {
        text = "";
        textId = 0;
        priority = 5;
        elapsed = 0;
        isSticky = false;
    }

    /**
     * Non-sticky shorthand for showMessage.
     */
    public static void show(int textId, int priority, String text, int animMode) {
        showMessage(textId, priority, text, animMode, false, 0);
    }

    public static void showMessage(int textId, int priority, String text, int animMode, boolean sticky, int unused) {
        // Rejects a message less urgent than the one shown. After a priority-2 message, a
        // priority-3 one is ignored until reset restores the threshold of 5, while another
        // priority-2 message replaces it.
        if (priority > HudOverlay.priority) {
            return;
        }

        BitmapFont font = GameController.font;

        // Restarts the text motion from the beginning for the new message.
        HudOverlay.textX = 0;
        elapsed = 0;
        HudOverlay.animMode = animMode;
        isSticky = sticky;
        HudOverlay.priority = priority;

        // A nonzero id loads the text from resources and ignores the text argument; with id 0 the
        // given text is used and the stored textId is left unchanged.
        if (textId != 0) {
            HudOverlay.text = ResourceLoader.getString(textId);
            HudOverlay.textId = textId;
        } else {
            HudOverlay.text = text;
        }

        // The width must be measured after the text is chosen, because update uses it to pick
        // scrolling or centred motion.
        textWidth = font.stringWidth(HudOverlay.text);

        // setActive is called only when the banner is hidden, so a banner already on screen does
        // not replay its slide-in when the text changes.
        if (!active) {
            setActive(true);
        }
    }

    public static void update(int dt) {
        // Banner slide: over 200 ms the band grows from 0 to the font height on an eased curve
        // when showing, or shrinks back when hiding.
        if (isAnimating) {
            animTimer += dt;

            if (active) {
                bannerY = MathUtil.easeCurve(0,
                        GameController.font.getHeight(), animTimer, 200, 22);
            } else {
                bannerY = MathUtil.interpolate(GameController.font.getHeight(), 0,
                                        animTimer, 200);
            }

            // At the end of any slide, bannerY is set to the full font height even after hiding.
            // This is harmless because draw and drawBackground use bannerY only while the banner
            // is active or animating.
            if (animTimer >= 200) {
                animTimer = 0;
                isAnimating = false;
                bannerY = GameController.font.getHeight();
            }
        }

        if (active) {
            elapsed += dt;

            int duration;

            // Text at least as wide as the screen scrolls from the right edge leftward every 4000
            // ms, whatever animMode is, and elapsed wraps back to 0.
            if (textWidth >= Main.screenWidth) {
                if (elapsed >= 4000) {
                    elapsed = 0;
                }

                duration = 4000;
                textX = MathUtil.interpolate(Main.screenWidth, -textWidth, elapsed,
                                      duration);

                // drawBackground skips the text when textX is 0, so a scroll position that lands
                // exactly on 0 is nudged to 1 to keep the text visible.
                if (textX == 0) {
                    textX = 1;
                }
            } else {
                switch (animMode) {
                    // Slides in for 500 ms, holds centred until 1100 ms, slides out to the left
                    // over the next 500 ms, and at 1600 ms clears the message and hides the
                    // banner. Centre x is half the screen minus half the text, e.g. 120 - 50 = 70
                    // for a 100 px text on a 240 px screen.
                    case 2:
                        duration = 500;
                        int exitTime = 1100;

                        // An elapsed of exactly 500 still takes the slide-in branch, so the hold
                        // branch begins just after it.
                        if (elapsed <= duration) {
                            textX = Main.screenWidth -
                                    (MathUtil.fixedToInt(MathUtil.sinRamp(elapsed, duration, 90,
                                            Main.screenWidth >> 1)) +
                                     (textWidth >> 1));
                        } else if (elapsed >= 1600) {
                            reset();
                            setActive(false);
                        } else if (elapsed >= duration && elapsed < exitTime) {
                            textX = Main.halfWidth - (textWidth >> 1);
                        } else if (elapsed >= exitTime) {
                            int sinceExit = elapsed - exitTime;

                            textX = (Main.screenWidth >> 1) - (textWidth >> 1) -
                                    MathUtil.fixedToInt(MathUtil.sinRamp(sinceExit, duration, 90,
                                            (Main.screenWidth >> 1) +
                                            (textWidth >> 1)));
                        }
                        break;
                    // Same timing as mode 2, but there is no hold step, so textX keeps its last
                    // slide-in value until 1100 ms. At 1600 ms the message is reset while the
                    // banner stays active.
                    case 3:
                        duration = 500;
                        int exitStart = 1100;

                        if (elapsed <= duration) {
                            textX = Main.screenWidth -
                                    MathUtil.fixedToInt(MathUtil.sinRamp(elapsed,
                                            duration, 90,
                                            (Main.screenWidth >> 1) +
                                            (textWidth >> 1)));
                        } else if (elapsed >= 1600) {
                            reset();
                        } else if (elapsed >= exitStart) {
                            int sinceExit = elapsed - exitStart;

                            textX = (Main.screenWidth >> 1) - (textWidth >> 1) -
                                    MathUtil.fixedToInt(MathUtil.sinRamp(sinceExit, duration,
                                            90, (Main.screenWidth >> 1) +
                                            (textWidth >> 1)));
                        }
                        break;
                    case 4:
                        duration = 500;
                        // Mode 4 slides in over 500 ms, then pins elapsed at 500 so the text stays
                        // at its final slide-in position with no timeout.
                        if (elapsed < duration) {
                            textX = Main.screenWidth -
                                    MathUtil.fixedToInt(MathUtil.sinRamp(elapsed,
                                            duration, 90,
                                            (Main.screenWidth >> 1) +
                                            (textWidth >> 1)));
                        } else {
                            elapsed = duration;
                            textX = Main.screenWidth -
                                    MathUtil.fixedToInt(MathUtil.sinRamp(elapsed,
                                            duration, 90,
                                            (Main.screenWidth >> 1) +
                                            (textWidth >> 1)));
                        }
                        break;
                    default:
                        if (textWidth > Main.screenWidth) {
                            if (elapsed >= 4000) {
                                elapsed = 0;
                            }

                            duration = 4000;
                            textX = MathUtil.interpolate(Main.screenWidth, -textWidth,
                                                  elapsed, duration);
                        } else {
                            // Short text slides from the right edge to centre over 1000 ms;
                            // clamping elapsed at 1000 keeps it parked there until the banner is
                            // hidden by other code.
                            if (elapsed >= 1000) {
                                elapsed = 1000;
                            }

                            duration = 1000;
                            textX = MathUtil.interpolate(Main.screenWidth,
                                                  (Main.screenWidth >> 1) -
                                                  (textWidth >> 1), elapsed,
                                                  duration);
                        }
                }

            }
        } else {
            // While the banner is hidden, the message state is cleared each frame, so the next
            // showMessage with any priority up to 5 is accepted.
            reset();
        }
    }

    /**
     * The first two branches both draw at bannerY, so the HUD is offset by the banner's height
     * whenever the banner is shown or sliding, and sits at the top when it is hidden.
     * remainingTime and totalTime only feed the meter in drawHud.
     */
    public static void draw(int remainingTime, int totalTime) {
        if (isAnimating) {
            drawBackground(0, bannerY);

            if (hudVisible) {
                drawHud(remainingTime, totalTime, bannerY);
            }
        } else if (active && !isAnimating) {
            drawBackground(0, bannerY);

            if (hudVisible) {
                drawHud(remainingTime, totalTime, bannerY);
            }
        } else {
            drawBackground(0, 0);

            if (hudVisible) {
                drawHud(remainingTime, totalTime, 0);
            }
        }

    }

    /**
     * x and y are not read. The band always starts at the top with height bannerY, and the text is
     * drawn at y 0 only after the slide has finished.
     */
    public static void drawBackground(int x, int y) {
        if (active || isAnimating) {
            Graphics2.setColor(0);
            Graphics2.fillRect(0, 0, Main.screenWidth, bannerY);
        }

        if (active && !isAnimating && textX != 0) {
            GameController.font.drawString(text, textX, 0);
        }

    }

    /**
     * Draws the background frame; the time meter in non-hard mode from level 4 on; the appeal icon
     * and label; the level or hard-mode title on the right; and, in phase 0 only, the minimap with
     * city markers and the camera viewport. Every element is shifted down by offsetY.
     */
    public static void drawHud(int remainingTime, int totalTime, int offsetY) {
        int x = 0;
        int y = 0;
        BitmapFont font = GameController.font;

        bgSprite.drawAt(0, offsetY);

        int timeLimit;

        if (!GameSession.hardMode && CityManager.currentLevel > 3) {
            // shrink is how many pixels to cut from the meter's right end, derived from
            // remainingTime against totalTime. In the first 5000 of the period it is forced to 0,
            // so the meter shows full.
            int shrink = MathUtil.interpolate(meterRightX - meterLeftX, 0, remainingTime, totalTime);

            if (totalTime - remainingTime < 5000) {
                shrink = 0;
            }

            hudSprite.drawAt(0, offsetY);

            timeLimit = CityManager.getTimeLimit();

            // A missing or non-positive limit falls back to 600000, which also keeps the
            // percentage below from dividing by zero.
            if (timeLimit <= 0) {
                timeLimit = 600000;
            }

            // Meter frame by share of time left: under 10% gives frame 2, under 25% gives frame 1,
            // otherwise frame 0. With a limit of 600000 and 120000 left, 20% selects frame 1.
            int percent = CityManager.remainingTime * 100 / timeLimit;

            if (percent < 10) {
                meterSprite.seek(2);
            } else if (percent < 25) {
                meterSprite.seek(1);
            } else {
                meterSprite.seek(0);
            }

            // Clipping the right edge at meterRightX - shrink hides the spent part of the meter.
            // The clip is reset right after, so later drawing is not cut off.
            Graphics2.setClip(0, 0, meterRightX - shrink, Main.screenHeight);
            meterSprite.drawAt(0, offsetY);
            ClipStack.resetClip();

            // The par cursor maps the par time from 0..timeLimit onto a range that runs from the
            // full meter width down to 0, then adds the meter's left edge.
            int cursorOffset = MathUtil.mapRange(0, timeLimit,
                                    meterRightX - meterLeftX, 0,
                                    CityManager.getParTime());

            // Cursor y follows the HUD frame's origin set in init.
            cursorSprite.setPosition(meterLeftX + cursorOffset, hudSprite.positionY);
            cursorSprite.drawAt(0, offsetY);
        }

        String prefix = "";
        String label;

        // Label and icon frame follow the appeal's sign: 0 shows 0 with frame 1; positive values
        // get a leading plus (5 becomes +5) with frame 0; negative values keep their own minus
        // sign with frame 2.
        if (CityManager.townAppeal == 0) {
            label = (new StringBuffer()).append(prefix).append(CityManager.townAppeal).
                  toString();
            iconSprite.seek(1);
        } else if (CityManager.townAppeal > 0) {
            String signed = (new StringBuffer()).append(prefix).append("+").
                  toString();
            label = (new StringBuffer()).append(signed).append(CityManager.townAppeal).
                  toString();
            iconSprite.seek(0);
        } else {
            iconSprite.seek(2);
            label = Integer.toString(CityManager.townAppeal);
        }

        // Hard mode draws no meter, so the icon and its label are shifted left by meterLeftX.
        iconSprite.drawAt(((GameSession.hardMode) ? -meterLeftX : 0), offsetY);
        font.drawStringAnchored(label,
                                      ((GameSession.hardMode) ? iconX - meterLeftX : iconX),
                                      0 + offsetY, Graphics.TOP | Graphics.LEFT);

        // The right-hand title is a fixed resource string in hard mode and a resource string
        // formatted with the level number otherwise, inset 2 or 10 px from the right edge.
        if (GameSession.hardMode) {
            font.drawStringAnchored(ResourceLoader.getString(570360339),
                    Main.screenWidth - 2, 0 + offsetY, Graphics.TOP | Graphics.RIGHT);
        } else {
            font.drawStringAnchored(Game.formatWithBuffer(ResourceLoader.getString(
                    570360338), CityManager.currentLevel),
                                          Main.screenWidth - 10, 0 + offsetY, Graphics.TOP | Graphics.RIGHT);
        }

        if (CityManager.phase != 0) {
            return;
        }

        minimapSprite.drawAt(0, offsetY);

        // Each city is placed by scaling its world position from 0..Camera max onto the minimap
        // size. The marker frame is 1 for a nonzero mode and 0 otherwise, and the selected city
        // gets frame 2 drawn on top.
        for (int index = 0; index < CityManager.cities.length; index++) {
            Actor actor = CityManager.cities[index];
            int mapX = MathUtil.mapRange(0, Camera.getMaxX(), 0, minimapWidth,
                                    actor.x);
            int mapY = MathUtil.mapRange(0, Camera.getMaxY(), 0, minimapHeight,
                                    actor.y);

            markerSprite.seek((actor.getMode() != 0) ? 1 : 0);
            markerSprite.drawAt(minimapX + mapX, minimapY + mapY + offsetY);

            if (GameSession.getSelected() != null && GameSession.getSelected() == actor) {
                markerSprite.seek(2);
                markerSprite.drawAt(minimapX + mapX, minimapY + mapY + offsetY);
            }
        }

        // The viewport width is the screen's share of the world scaled to the minimap, e.g. 60 *
        // 240 / 960 = 15 px. The white rectangle adds 1 px on each side and reaches above and
        // below the minimap.
        int viewX = MathUtil.mapRange(0, Camera.getMaxX(), 0, minimapWidth,
                                Camera.getX());
        int viewWidth = minimapWidth * Main.screenWidth / Camera.getMaxX();

        Graphics2.setColor(0xffffff);
        Graphics2.drawRect(minimapX + viewX - 1, (minimapY - 2) + offsetY, viewWidth + 2,
                           minimapHeight + 3);
    }

    /**
     * Every call starts a 200 ms slide, in or out, even when the visibility does not change.
     */
    public static void setActive(boolean shown) {
        active = shown;
        isAnimating = true;
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }
}
