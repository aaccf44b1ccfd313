public class Palette {
    public static int remap(int value, int key) {
        return key ^ ((value & 0x4) | (value << (key >> 2) & 0x2) | (value >> (key >> 2) & 0x1));
    }
}
