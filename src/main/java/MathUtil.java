import java.util.Random;

/**
 * Integer maps, sine ramps and number/text formatting used across the game.
 * Fixed point values use 10 fraction bits (1.0 = 1024), as TrigTable.sinDegrees.
 */
public class MathUtil {

    /**
     * Linear map from a to b while t runs from 0 to n; t is held within 0..n.
     */
    public static int interpolate(int a, int b, int t, int n) {
        if (t < 0) {
            t = 0;
        }
        if (t > n) {
            t = n;
        }
        // n must not be 0, or the division throws ArithmeticException. Example: interpolate(10,
        // 20, 3, 4) = 10 + 10 * 3 / 4 = 17; integer division truncates, so steps between a and b
        // are uneven.
        return a + (b - a) * t / n;
    }

    /**
     * Maps value from the range inMin..inMax onto outMin..outMax, held within the range.
     */
    public static int mapRange(int inMin, int inMax, int outMin, int outMax, int value) {
        // Example: mapRange(0, 100, 0, 255, 50) = 0 + 255 * 50 / 100 = 127. A value outside
        // inMin..inMax gives outMin or outMax.
        return interpolate(outMin, outMax, value - inMin, inMax - inMin);
    }

    /**
     * Eased map from a to b while t runs from 0 to n: a sine ease-out
     * that swings past b by up to about overshoot percent before settling on b.
     */
    public static int easeCurve(int a, int b, int t, int n, int overshoot) {
        // s is fixed point. At t = n, sin 90 is 1024 and sin 180 is 0, so s = 1024 and the result
        // lands exactly on b. In between, the second term adds up to overshoot percent of 1024.
        int s = TrigTable.sinDegrees(t * 90 / n)
                + overshoot * TrigTable.sinDegrees(t * 180 / n) / 100;
        // >> 10 divides by 1024 and rounds toward negative infinity.
        return a + ((b - a) * s >> 10);
    }

    /**
     * percent % of value.
     */
    public static int percent(int value, int percent) {
        // The product is taken before the division, so value * percent must fit in an int.
        return value * percent / 100;
    }

    /**
     * percent % of value, rounded to the nearest multiple of step (step 0: not rounded).
     */
    public static int percent(int value, int percent, int step) {
        int result = percent(value, percent);
        if (step > 0) {
            // Example: 1240 with step 100 gives 1290 / 100 * 100 = 1200, and 1250 gives 1300.
            result = (result + step / 2) / step * step;
        }
        return result;
    }

    /**
     * amount * sin(t * degrees / n) in fixed point (amount at the peak is amount << 10).
     * With degrees 90 a ramp from 0 to amount that slows down towards t = n.
     */
    public static int sinRamp(int t, int n, int degrees, int amount) {
        // Example: amount 8, degrees 90, t = n gives 8 * 1024 = 8192, which fixedToInt turns into
        // 8.
        return amount * TrigTable.sinDegrees(t * degrees / n);
    }

    /**
     * Whole part of a fixed point value (10 fraction bits).
     */
    public static int fixedToInt(int fixed) {
        // The shift floors rather than truncates: -512 >> 10 is -1, not 0.
        return fixed >> 10;
    }

    /**
     * amount * sin(t * degrees / n) in whole units: a wave swinging between -amount and amount.
     */
    public static int oscillate(int t, int n, int degrees, int amount) {
        return fixedToInt(sinRamp(t, n, degrees, amount));
    }

    /**
     * True if the rectangles a and b ({x, y, w, h}) overlap.
     */
    public static boolean intersects(int[] a, int[] b) {
        // The comparisons are strict, so rectangles that only touch do not overlap, and a zero
        // width or height never overlaps.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Appends value with thousands separators ("12,500"), behind a '$' for money.
     */
    public static void appendFormatted(int value, StringBuffer out, boolean money) {
        if (value < 0) {
            out.append('-');
            value = -value;
        }
        // The sign goes before the '$': "-$1,200".
        if (money) {
            out.append('$');
        }
        String digits = Integer.toString(value);
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            // A comma goes wherever the digits still to come are a multiple of three. For
            // "1234567" that is i = 1 and i = 4, giving "1,234,567".
            if (i > 0 && (length - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
    }

    /**
     * Clears out and puts value in it with thousands separators.
     */
    public static void appendNumber(int value, StringBuffer out) {
        // Clearing first lets one buffer be used again for every number.
        out.delete(0, out.length());
        appendFormatted(value, out, false);
    }

    /**
     * value with thousands separators, behind a '$' for money.
     */
    public static String formatNumber(int value, boolean money) {
        StringBuffer out = new StringBuffer();
        appendFormatted(value, out, money);
        return out.toString();
    }

    /**
     * Puts value in the next free placeholder of template: the lowest numbered
     * of "%0s", "%1s", ... still in it. A template without one comes back as it is.
     */
    public static String fillTemplate(String template, String value) {
        // Only %0s to %9s are looked for. Every copy of the first one found is replaced.
        for (int i = 0; i < 10; i++) {
            String placeholder = "%" + i + "s";
            if (template.indexOf(placeholder) != -1) {
                return StringUtil.replaceAll(template, placeholder, value);
            }
        }
        return template;
    }

    public static Random random = new Random(System.currentTimeMillis());

    // Random number from low up to, but not including, high
    public static int randomRange(int low, int high) {
        // Returning low here avoids dividing by a zero range below.
        if (low == high) {
            return low;
        }
        // The mask clears the sign bit, giving 0..MAX_VALUE. Dividing by a bucket of MAX_VALUE /
        // range + 1 gives 0..range-1. For range 10 the bucket is 214748365, and the largest result
        // is 9.
        return low + (random.nextInt() & Integer.MAX_VALUE) / ((Integer.MAX_VALUE / (high - low)) + 1);
    }

    /**
     * array must be sorted ascending by element & mask, as sortRange leaves it. A negative mask
     * compares whole values, and a negative high searches the whole array. Returns the index of
     * any match, or -1.
     */
    public static int binarySearch(int[] array, int value, int mask, int high) {
        if (mask < 0) {
            mask = -1;
        }
        if (high < 0) {
            high = array.length - 1;
        }
        int low = 0;
        int key = value & mask;
        while (low <= high) {
            int mid = (low + high) >> 1;
            int probe = array[mid] & mask;
            if (key < probe) {
                high = mid - 1;
            } else if (key > probe) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * If the sleep is interrupted or fails, Main.loopThread is cleared.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            Main.loopThread = null;
        }
    }

    /**
     * Sorts start..end inclusive, in place, by element & mask, with the first element as pivot.
     * Whole elements move, so bits outside the mask ride along.
     */
    public static void sortRange(int[] array, int start, int end, int mask) {
        int left = start;
        int right = end;
        if (end - start < 1) {
            return;
        }
        int pivotKey = array[start] & mask;
        while (right > left) {
            // left stops at the first key above the pivot, and right stops at the first key at or
            // below it.
            while ((array[left] & mask) <= pivotKey && left <= end && right > left) {
                left++;
            }
            while ((array[right] & mask) > pivotKey && right >= start && right >= left) {
                right--;
            }
            if (right > left) {
                int temp = array[left];
                array[left] = array[right];
                array[right] = temp;
            }
        }
        // right now holds the last key at or below the pivot, so the pivot swapped there is in its
        // final place.
        int pivot = array[start];
        array[start] = array[right];
        array[right] = pivot;
        sortRange(array, start, right - 1, mask);
        sortRange(array, right + 1, end, mask);
    }
}
