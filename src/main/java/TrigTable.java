/**
 * Integer sine lookup based on a table for angles from 0 to 90 degrees.
 */
public class TrigTable {


    /**
     * Sine values for 0 to 90 degrees in steps of one degree, scaled to
     * 0..255 and stored as bytes. Built by {@link #initSinTable()}.
     */
    public static byte sinTable[];

    /**
     * Builds the sine table.
     */
    public static void initSinTable() {
        // 91 entries, one per degree from 0 to 90.
        sinTable = new byte[] {
            (byte) 0x00, (byte) 0x04, (byte) 0x08, (byte) 0x0D, (byte) 0x11,
            (byte) 0x16, (byte) 0x1A, (byte) 0x1F, (byte) 0x23, (byte) 0x28,
            (byte) 0x2C, (byte) 0x30, (byte) 0x35, (byte) 0x39, (byte) 0x3D,
            (byte) 0x42, (byte) 0x46, (byte) 0x4A, (byte) 0x4F, (byte) 0x53,
            (byte) 0x57, (byte) 0x5B, (byte) 0x5F, (byte) 0x64, (byte) 0x68,
            (byte) 0x6C, (byte) 0x70, (byte) 0x74, (byte) 0x78, (byte) 0x7C,
            (byte) 0x80, (byte) 0x83, (byte) 0x87, (byte) 0x8B, (byte) 0x8F,
            (byte) 0x92, (byte) 0x96, (byte) 0x9A, (byte) 0x9D, (byte) 0xA1,
            (byte) 0xA4, (byte) 0xA7, (byte) 0xAB, (byte) 0xAE, (byte) 0xB1,
            (byte) 0xB5, (byte) 0xB8, (byte) 0xBB, (byte) 0xBE, (byte) 0xC1,
            (byte) 0xC4, (byte) 0xC6, (byte) 0xC9, (byte) 0xCC, (byte) 0xCF,
            (byte) 0xD1, (byte) 0xD4, (byte) 0xD6, (byte) 0xD9, (byte) 0xDB,
            (byte) 0xDD, (byte) 0xDF, (byte) 0xE2, (byte) 0xE4, (byte) 0xE6,
            (byte) 0xE8, (byte) 0xE9, (byte) 0xEB, (byte) 0xED, (byte) 0xEE,
            (byte) 0xF0, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF6,
            (byte) 0xF7, (byte) 0xF8, (byte) 0xF9, (byte) 0xFA, (byte) 0xFB,
            (byte) 0xFC, (byte) 0xFC, (byte) 0xFD, (byte) 0xFE, (byte) 0xFE,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF,
        };
    }

    /**
     * Returns the sine of an angle in degrees, scaled so that 1.0 is 1024.
     */
    public static final int sinDegrees(int degrees) {
        final boolean negativeAngle;
        final boolean lowerHalf;
        int sine = 0;
        // The sign is handled here so the reduction below only deals with non-negative angles.
        if (degrees >= 0) {
            negativeAngle = false;
        } else {
            negativeAngle = true;
            degrees = -degrees;
        }

        // normalize to 0-360, then 0-180
        while (degrees >= 360) {
            degrees -= 360;
        }
        // 181 to 359 mirror onto 179 to 1 with the sign flipped. For example, 270 becomes -90.
        if (degrees > 180) {
            lowerHalf = true;
            degrees = 360 - degrees;
        } else {
            lowerHalf = false;
        }

        // mirror the second quadrant onto the first
        if (degrees > 90 && degrees <= 180) {
            degrees = 180 - degrees;
        }

        degrees *= 90 / 90;

        // look up the table, building it on first use
        if (degrees < 90) {
            if (sinTable == null) initSinTable();
            sine = unsignedByte(sinTable[degrees]);
        } else {
            sine = 256;
        }

        if (lowerHalf == true) {
            sine *= -1;
        }
        if (negativeAngle == true) {
            sine *= -1;
        }

        // scale 256 up to 1024
        sine = sine << 2;

        return sine;
    }

    /**
     * Sine of a fixed point angle with 10 fraction bits.
     */
    public static final int sinFixed(int fixedAngle) {
        // The shift floors toward negative infinity. For example, 45<<10 gives 45 and -1 gives -1.
        return sinDegrees(fixedAngle >> 10);
    }

    /**
     * Converts a byte to a value normalized against an unsigned interval from zero to 255.
     */
    public static final int unsignedByte(byte val) {
        int value = val;
        if (value < 0) {
            // For example, (byte) 0xFF is -1 and becomes 255.
            value += 256;
        }
        return value;
    }

    private static final long[] sphereVisible = new long[2];
    private static final long[] sphereEdgeVis = new long[2];
    private static final long[] sphereVisDraw = new long[2];

}
