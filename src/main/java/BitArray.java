/*
 * Packs booleans into a byte array that starts with a 4-byte header. setBit keeps the set-bit
 * count in that header up to date, so getCount reads it without scanning. readBitArray rebuilds
 * the same layout from a stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Layout: bytes 0-1 hold the bit count, bytes 2-3 the number of set bits, then the bit data.
public class BitArray {
    public static byte[] newBitArray(int bitCount) {
        // Rounds the bit count up to whole bytes: 10 bits need (10+7)/8 = 2 data bytes, so the
        // array is 6 bytes long.
        byte[] bits = new byte[4 + (bitCount + 7) / 8];
        StreamUtil.writeShortAt(bits, 0, (short) bitCount);
        return bits;
    }

    public static byte[] readBitArray(DataInputStream in) throws IOException {
        int bitCount = in.readUnsignedShort();
        byte[] bits = new byte[4 + (bitCount + 7) / 8];
        StreamUtil.writeShortAt(bits, 0, (short) bitCount);
        // The bit count has already been read, so reading 2+n bytes at offset 2 fills both the
        // set-bit count and every data byte up to the array's end.
        in.readFully(bits, 2, 2 + (bitCount + 7) / 8);
        return bits;
    }

    public static void setBit(byte[] bits, int index, boolean value) {
        int delta = 0;
        int byteIndex = 4 + index / 8;
        byte currentByte = bits[byteIndex];
        if (value) {
            if (!getBit(bits, index)) {
                bits[byteIndex] = (byte) (currentByte | 1 << index % 8);
                delta = 1;
            }
        } else if (getBit(bits, index)) {
            bits[byteIndex] = (byte) (currentByte & ~(1 << index % 8));
            delta = -1;
        }
        // delta stays 0 when the bit already held the requested value, so repeated sets leave the
        // count unchanged.
        StreamUtil.writeShortAt(bits, 2, (short) (getCount(bits) + delta));
    }

    public static boolean getBit(byte[] bits, int index) {
        return (bits[4 + index / 8] & 1 << index % 8) != 0;
    }

    public static int getCount(byte[] bits) {
        return StreamUtil.readShort(bits, 2) & 65535;
    }
}
