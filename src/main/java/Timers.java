/**
 * Counts down five fixed timer slots by the elapsed time passed to tick, which returns true on the
 * pass where a slot reaches zero. A one-shot slot then goes inactive. A repeating slot adds its
 * interval to the overshoot, so interval 100, remaining 10 and delta 30 give -20 and then 80. Ids
 * outside 0–4 throw ArrayIndexOutOfBoundsException.
 */
public class Timers {

    private static boolean[] timerActive = new boolean[5];
    private static int[] timerRemaining = new int[5];
    private static int[] timerInterval = new int[5];

    public Timers() {}

    public static boolean isActive(int timerId) {
        return timerActive[timerId];
    }

    public static void startOnce(int timerId, int delayMs) {
        timerInterval[timerId] = 0;
        timerRemaining[timerId] = delayMs;
        timerActive[timerId] = true;
    }

    public static void startRepeating(int timerId, int delayMs) {
        startOnce(timerId, delayMs);
        timerInterval[timerId] = delayMs;
    }

    public static boolean tick(int timerId, int deltaMs) {
        boolean fired = false;

        if (timerActive[timerId]) {
            timerRemaining[timerId] -= deltaMs;

            if (timerRemaining[timerId] <= 0) {
                if (timerInterval[timerId] > 0) {
                    timerRemaining[timerId] += timerInterval[timerId];
                } else {
                    timerActive[timerId] = false;
                }
                fired = true;
            }
        }
        return fired;
    }
}
