import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The settings table saved after the playback flag in record store slot 0
 * (Main.loadSettings/saveSettings) and shown read-only by ScrollList in state 20:
 * a label and an int value per row.
 */
public class SettingsStore {

    // default table, "label|value|label|value..." (string 0x21FF0392); null until initAnimation has read it
    public static String defaults;
    public static String[] scrollLabels;
    public static int[] scrollValues;

    /**
     * Sets the table to the defaults; an empty table while no defaults are known.
     */
    public static void reset() {
        // With an odd number of parts, the trailing label without a value is dropped by the / 2.
        String[] parts = defaults == null ? new String[0] : StringUtil.split(defaults, '|');
        scrollLabels = new String[parts.length / 2];
        scrollValues = new int[parts.length / 2];
        for (int i = 0; i < scrollLabels.length; ++i) {
            scrollLabels[i] = parts[i * 2];
            // The value is trimmed, so spaces around it are allowed. Anything else that is not a
            // number throws NumberFormatException.
            scrollValues[i] = Integer.parseInt(parts[i * 2 + 1].trim());
        }
    }

    public static void readSettings(DataInputStream in) throws IOException {
        // The row count is one unsigned byte, 0..255.
        int n = in.readUnsignedByte();
        scrollLabels = new String[n];
        scrollValues = new int[n];
        for (int i = 0; i < n; ++i) {
            scrollLabels[i] = in.readUTF();
            scrollValues[i] = in.readInt();
        }
    }

    /**
     * The order must match readSettings: the count byte, then a UTF label and an int per row.
     * writeByte keeps only the low 8 bits, so more than 255 rows would not read back.
     */
    public static void writeSettings(DataOutputStream out) throws IOException {
        out.writeByte(scrollLabels.length);
        for (int i = 0; i < scrollLabels.length; ++i) {
            out.writeUTF(scrollLabels[i]);
            out.writeInt(scrollValues[i]);
        }
    }
}
