/**
 * Returns a copy of data with patch's bytes written over it starting at index 41, leaving data
 * unchanged.
 */
public class Cipher {
    private static int[] scratch = new int[3];

    public static byte[] overlay(byte[] data, byte[] patch) {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(patch, 0, result, 41, patch.length);
        return result;
    }
}
