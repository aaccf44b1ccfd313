/**
 * XORs spriteFlags with transform's low three bits, swapping bits 0 and 1 when spriteFlags is 4 to
 * 7.
 */
public class Palette {
    public static int remap(int transform, int spriteFlags) {
        return spriteFlags ^ ((transform & 0x4) | (transform << (spriteFlags >> 2) & 0x2) | (transform >> (spriteFlags >> 2) & 0x1));
    }
}
