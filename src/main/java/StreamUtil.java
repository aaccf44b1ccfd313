/*
 * Reads and writes big-endian binary data: byte blocks and count-prefixed int arrays from a
 * DataInputStream, and 16-bit values at an offset in a byte array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StreamUtil {
		
    public static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        byte[] bytes = new byte[len];
        dis.readFully(bytes);
        return bytes;
    }

    public static int[] readIntArray(DataInputStream dis) throws IOException {
        // The count is a signed 16-bit value, so a count with the high bit set is negative and the
        // allocation throws.
        int count = dis.readShort();
        int[] array = new int[count];
        for (int i = 0; i < count; i++) {
            array[i] = dis.readInt();
        }
        return array;
    }

    public static short readShort(byte[] bytes, int offset) {
        return (short) (((short) (bytes[offset] << 8) & 0xff00) | ((short) bytes[offset + 1] & 0xff));
    }

    public static short writeShortAt(byte[] bytes, int offset, short val) {
        bytes[offset] = (byte) ((val >> 8) & 0xFF);
        bytes[offset + 1] = (byte) (val & 0xFF);
        return val;
    }

}
