import java.io.DataInputStream;
import java.io.IOException;

public class StreamUtil {
		
    public static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        byte[] bs = new byte[len];
        dis.readFully(bs);
        return bs;
    }

    public static int[] readIntArray(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        int[] array = new int[count];
        for (int i = 0; i < count; i++) {
            array[i] = dis.readInt();
        }
        return array;
    }

    public static short readShort(byte[] bs, int offset) {
        return (short) (((short) (bs[offset] << 8) & 0xff00) | ((short) bs[offset + 1] & 0xff));
    }

    public static short writeShortAt(byte[] bs, int offset, short val) {
        bs[offset] = (byte) ((val >> 8) & 0xFF);
        bs[offset + 1] = (byte) (val & 0xFF);
        return val;
    }

}
