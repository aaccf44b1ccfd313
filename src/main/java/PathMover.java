/**
 * Moves a position backwards along a polyline of x,y pairs, from the last point toward point 0,
 * after an optional start delay. start puts the mover on the last point and marks it active.
 * advance is then called with each frame's elapsed time; it returns true, and clears active, once
 * point 0 is reached. reset clears the fields so the object can be reused.
 */
public class PathMover {
    public int currentX;
    public int currentY;
    public int pointCount;
    public int pointIndex;
    public int elapsed;
    public int remainingDelay;
    public int targetCityId;
    public boolean fast;
    public boolean active;
    public int slotIndex;
    public int[] points;

    public boolean advance(int deltaTime) {
        // Nothing moves until the delay has run out. The frame that ends the delay moves by its
        // full deltaTime, not just the part left over after the delay.
        remainingDelay -= deltaTime;
        if (remainingDelay > 0) {
            return false;
        }
        boolean xDone;
        boolean yDone = false;
        // Both axes move by the same step, taken from MathUtil.interpolate over 0 to 150 (or 300
        // when fast) with deltaTime against 1000.
        int step = MathUtil.interpolate(0, fast ? 300 : 150, deltaTime, 1000);
        int dx = points[(pointIndex - 1) * 2 + 0] - points[pointIndex * 2 + 0];
        int dy = points[(pointIndex - 1) * 2 + 1] - points[pointIndex * 2 + 1];
        xDone = dx == 0;
        // The direction comes from the segment's end points, not the current position. The
        // position is clamped to the target point, so a large step never overshoots it.
        if (dx < 0) {
            if (!xDone) {
                currentX -= step;
                currentX = Math.max(points[(pointIndex - 1) * 2 + 0], currentX);
            }
            if (currentX <= points[(pointIndex - 1) * 2 + 0]) {
                xDone = true;
            }
        } else if (dx > 0) {
            if (!xDone) {
                currentX += step;
                currentX = Math.min(points[(pointIndex - 1) * 2 + 0], currentX);
            }
            if (currentX >= points[(pointIndex - 1) * 2 + 0]) {
                xDone = true;
            }
        }
        yDone = dy == 0;
        if (dy < 0) {
            if (!yDone) {
                currentY -= step;
                currentY = Math.max(points[(pointIndex - 1) * 2 + 1], currentY);
            }
            if (currentY <= points[(pointIndex - 1) * 2 + 1]) {
                yDone = true;
            }
        } else if (dy > 0) {
            if (!yDone) {
                currentY += step;
                currentY = Math.min(points[(pointIndex - 1) * 2 + 1], currentY);
            }
            if (currentY >= points[(pointIndex - 1) * 2 + 1]) {
                yDone = true;
            }
        }
        // The mover switches to the next segment only after both axes have reached the target
        // point.
        if (xDone && yDone) {
            pointIndex--;
            if (pointIndex <= 0) {
                active = false;
                return true;
            }
        }
        return false;
    }

    /**
     * pts must hold n x,y pairs, and movement begins at pair n-1.
     */
    public void start(int cityId, int n, int[] pts, int delay) {
        active = true;
        remainingDelay = delay;
        targetCityId = cityId;
        pointIndex = n - 1;
        pointCount = n;
        points = pts;
        currentX = points[pointIndex * 2 + 0];
        currentY = points[pointIndex * 2 + 1];
    }

    public void reset() {
        currentX = 0;
        currentY = 0;
        pointCount = 0;
        pointIndex = 0;
        elapsed = 0;
        remainingDelay = 0;
        targetCityId = 0;
        active = false;
        slotIndex = 0;
        points = null;
    }
}
