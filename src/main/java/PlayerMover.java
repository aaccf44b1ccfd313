/**
 * Keeps one player sprite and its on-screen position in static fields, and glides it from its
 * current spot to a target over 250 ticks. `init` builds the animator, reads pointer sizes from
 * measured bounds and then calls `reset`. `startMove` fixes the start and target points, and
 * `advanceMove`, called once per frame, recomputes the position from the start each time and snaps
 * it to the target at the end. `render` draws at the current position, `saveCurrentPosition` and
 * `restorePosition` keep a spot to return to, and `stage` is only tested against fixed bands.
 */
public class PlayerMover {
    public static SpriteAnimator player;
    public static int currentX;
    public static int currentY;
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int moveTicks;
    public static int savedX;
    public static int savedY;
    public static int stepX;
    public static int stepY;
    /**
     * 1 while a move is running and 0 otherwise; no other value is assigned here.
     */
    public static int moving;
    public static int pointerOffsetX;
    public static int pointerOffsetY;
    public static int pointerWidth;
    public static int pointerHeight;
    public static City focusCity;
    /**
     * Only read by the stage tests below; nothing in this class writes it.
     */
    public static int stage;

    public static void init() {
        player = new SpriteAnimator(15, 0);
        player.play(5, true);
        // `SpriteAnimator.bounds` is static and shared, so it must be read right after this
        // `measure`, before the second animator's `measure` call changes it.
        player.measure();
        pointerWidth = SpriteAnimator.bounds[4];
        pointerHeight = SpriteAnimator.bounds[5];

        // A throwaway animator gives a second measurement; only its bounds are kept, as the
        // pointer offsets.
        SpriteAnimator anim = new SpriteAnimator(15, 0);
        anim.playCurrent(8);
        anim.measure();
        pointerOffsetX = SpriteAnimator.bounds[0];
        pointerOffsetY = SpriteAnimator.bounds[1];
        reset();
    }

    /**
     * `advanceMove` and `render` use `player` directly, so `init` must run again before either is
     * called.
     */
    public static void release() {
        player = null;
    }

    public static void reset() {
        currentX = 0;
        currentY = 0;
        moveTicks = 0;
        moving = 0;
        // The saved position and `stage` are left as they are.
        focusCity = null;
    }

    public static void saveCurrentPosition() {
        savedX = currentX;
        savedY = currentY;
        // During a move the destination is saved instead of the point reached so far, so a later
        // restore lands where the move would have ended.
        if (moving == 1) {
            savedX = targetX;
            savedY = targetY;
        }
    }

    public static void restorePosition() {
        setPosition(savedX, savedY);
    }

    public static void setPosition(int x, int y) {
        currentX = x;
        currentY = y;
    }

    /**
     * The parameters hide the fields of the same name, hence the class-qualified assignments; a
     * call made during a move starts the new one from the current point.
     */
    public static void startMove(int targetX, int targetY) {
        startX = currentX;
        startY = currentY;
        PlayerMover.targetX = targetX;
        PlayerMover.targetY = targetY;
        moving = 1;
        moveTicks = 0;
    }

    public static void advanceMove(int ticks) {
        // The animation advances even when no move is running.
        player.advance(ticks);
        if (moving == 1) {
            moveTicks += ticks;
            // The offset is recomputed from the start on every call rather than added up, so
            // rounding errors from earlier ticks do not pile up.
            stepX = MathUtil.fixedToInt(MathUtil.sinRamp(moveTicks, 250, 90, targetX - startX));
            stepY = MathUtil.fixedToInt(MathUtil.sinRamp(moveTicks, 250, 90, targetY - startY));
            currentX = startX + stepX;
            currentY = startY + stepY;
            // For example, ticks of 100, 100 and 60 reach 260 on the third call, and the position
            // is then set exactly to the target.
            if (moveTicks >= 250) {
                moveTicks = 0;
                moving = 0;
                currentX = targetX;
                currentY = targetY;
            }
        }
    }

    public static void render() {
        player.setPosition(currentX, currentY);
        player.draw();
    }

    /**
     * The bands are [0,100) early, [100,200) mid and 200 or more late; a negative stage matches
     * none of them.
     */
    public static boolean isEarlyStage() {
        return stage >= 0 && stage < 100;
    }

    public static boolean isMidStage() {
        return stage >= 100 && stage < 200;
    }

    public static boolean isLateStage() {
        return stage >= 200;
    }

    public static boolean isPastFirstStage() {
        return stage >= 100;
    }

}
