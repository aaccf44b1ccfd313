import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** A bitmap font read from a metrics record and a glyph sheet, measured and drawn onto a phone image. */
public class BitmapFontTest {

    /**
     * The cache is keyed by the low 15 bits of each id, as font() below puts them.
     */
    static final int SHEET_ID = 0x02000377;
    static final int METRICS_ID = 0x03000342;

    /** Sets up MicroEmulator's J2SE device the way its Headless host does, so lcdui images work. */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        // lcdui Image needs a device set up through DeviceFactory before createImage works.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return BitmapFontTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, BitmapFontTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Sheet: 'A' is a white 3x5 block at (0,0), 'B' a red 2x5 block at (4,0); the rest is transparent. */
    static byte[] sheet() throws Exception {
        // ARGB leaves the unset pixels transparent. Column 3 and columns 6..7 stay empty.
        BufferedImage img = new BufferedImage(8, 5, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) img.setRGB(x, y, 0xFFFFFFFF);
            for (int x = 4; x < 6; x++) img.setRGB(x, y, 0xFFFF0000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Metrics record as RESOURCES.md "Font" describes it. */
    static byte[] metrics() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);       // skipped
        out.writeByte(4);      // baseline
        out.writeByte(6);      // line height
        out.writeByte(1);      // char spacing
        out.writeByte(0);      // skipped
        out.writeShort(2);     // glyphs
        out.writeShort(1);     // advance-only characters
        // The glyph records below follow this string in the same order.
        out.writeUTF("AB");
        out.write(new byte[] {0, 0, 0, 0, 3, 5, 0, 0, 4, 0});   // 'A': sheet (0,0), 3x5, offset (0,0), advance 4
        out.write(new byte[] {0, 4, 0, 0, 2, 5, 0, 0, 3, 0});   // 'B': sheet (4,0), 2x5, offset (0,0), advance 3
        out.writeUTF(" ");
        out.write(new byte[] {0, 5});                           // ' ': advance 5
        return bytes.toByteArray();
    }

    static BitmapFont font() throws Exception {
        ResourceLoader.resourceCache.put(new Integer(SHEET_ID & 0x7fff), sheet());
        ResourceLoader.resourceCache.put(new Integer(METRICS_ID & 0x7fff), metrics());
        // The sheet id goes in the high 32 bits and the metrics id in the low 32 bits.
        return new BitmapFont(((long) SHEET_ID << 32) | METRICS_ID);
    }

    /** The made-up sheet and metrics must not stand in for the real font in later tests. */
    @After
    public void clearCache() {
        ResourceLoader.clearCache();
    }

    @Test
    public void measuresFromMetrics() throws Exception {
        BitmapFont font = font();
        // The height is the line height, 6, not the 5-pixel glyph height.
        assertEquals(6, font.getHeight());
        // A: 4 + 1 spacing, space: 5, B: 3 + 1 spacing
        assertEquals(5 + 5 + 4, font.stringWidth("A B"));
    }

    @Test
    public void drawsGlyphsWhereTheyBelong() throws Exception {
        BitmapFont font = font();
        Image screen = Image.createImage(40, 20);
        Graphics2.setTarget(screen.getGraphics());
        // A black background makes every pixel no glyph touched read 0.
        Graphics2.setColor(0);
        Graphics2.fillRect(0, 0, 40, 20);

        font.drawString("A B", 10, 5);

        int[] px = new int[40 * 20];
        screen.getRGB(px, 0, 40, 0, 0, 40, 20);
        // 'A' covers x 10..12, y 5..9; 'B' starts at 10 + 5 + 5 = 20 and covers x 20..21
        assertEquals(0xFFFFFF, px[5 * 40 + 10] & 0xFFFFFF);
        assertEquals(0xFFFFFF, px[9 * 40 + 12] & 0xFFFFFF);
        assertEquals(0xFF0000, px[5 * 40 + 20] & 0xFFFFFF);
        assertEquals(0xFF0000, px[9 * 40 + 21] & 0xFFFFFF);
        // each glyph's clip keeps the rest of the sheet out: no 'B' after 'A', no 'A' before 'B'
        assertEquals(0, px[7 * 40 + 14] & 0xFFFFFF);
        // 'B' is drawn at x 20 from sheet column 4, so sheet column 2 ('A') would land at x 18.
        assertEquals(0, px[7 * 40 + 18] & 0xFFFFFF);
        // Row 4 is just above the glyphs, which start at y 5 with offset 0.
        assertEquals(0, px[4 * 40 + 10] & 0xFFFFFF);
        // the caller's clip is restored
        assertEquals(40, Graphics2.getClipWidth());
    }
}
