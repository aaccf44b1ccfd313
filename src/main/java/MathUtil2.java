import java.util.Random;

public class MathUtil2 {
    public static Random random = new Random(System.currentTimeMillis());

    // Random number from low up to, but not including, high
    public static int randomRange(int low, int high) {
        if (low == high) {
            return low;
        }
        return low + (random.nextInt() & Integer.MAX_VALUE) / ((Integer.MAX_VALUE / (high - low)) + 1);
    }

    public static int binarySearch(int[] array, int value, int mask, int length) {
        if (mask < 0) {
            mask = -1;
        }
        if (length < 0) {
            length = array.length - 1;
        }
        int cur = 0;
        int testval = value & mask;
        while (cur <= length) {
            int i = (cur + length) >> 1;
            int testcur = array[i] & mask;
            if (testval < testcur) {
                length = i - 1;
            } else if (testval > testcur) {
                cur = i + 1;
            } else {
                return i;
            }
        }
        return -1;
    }

    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            Main.loopThread = null;
        }
    }

    public static void sortRange(int[] array, int start, int end, int mask) {
        int k = start;
        int r = end;
        if (end - start < 1) {
            return;
        }
        int testVal = array[start] & mask;
        while (r > k) {
            while ((array[k] & mask) <= testVal && k <= end && r > k) {
                k++;
            }
            while ((array[r] & mask) > testVal && r >= start && r >= k) {
                r--;
            }
            if (r > k) {
                int temp = array[k];
                array[k] = array[r];
                array[r] = temp;
            }
        }
        int temp2 = array[start];
        array[start] = array[r];
        array[r] = temp2;
        sortRange(array, start, r - 1, mask);
        sortRange(array, r + 1, end, mask);
    }
}
