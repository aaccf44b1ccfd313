import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources (all but the sprite tables, level maps and tile images, which
 * SpriteGen makes) from the text files in the data folder, into the jar root:
 *   java src/gen/ResourceGen.java src/gen/data target/classes
 *
 * Ids follow ResourceLoader: a resource whose id has bit 0x20000000 is entry (id & 0x7fff) of
 * the table-of-contents file "/" + hex((id >> 16) & 0xff) (0xff: the language group's TOC);
 * any other is the file "/" + hex(id & 0x7fff). The number (id & 0x7fff) is the cache key,
 * so it must be unique over all resources.
 *
 * Data files (lines; '#' starts a comment, in strings.txt only at the start of a line; numbers are hex):
 *   init.txt     the INIT_DATA entry, its indirect ids and the language groups
 *   strings.txt  "ID text" - the strings of the language group; \n is a line break; text in
 *                double quotes keeps its leading and trailing spaces; "" is the empty string
 *   keysets.txt  "ID = ID ID ..." - int lists; "A..B" stands for every id from A to B
 *   images.txt   "ID WIDTHxHEIGHT RRGGBB [up|down]" - one flat colour PNG (an arrow shape if asked)
 *   sounds.txt   "ID NOTE" - a MIDI file that plays one short note
 *   fonts.txt    "SHEET_ID METRICS_ID FONTFILE SIZE" - a bitmap font rendered from a TrueType font
 */
public class ResourceGen {

    /**
     * TrueType files are looked up here; a name with no file here falls back to the logical
     * SansSerif font (see fonts).
     */
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    static File out;
    static Map<Integer, String> used = new TreeMap<>();       // resource number -> what it is
    static Map<Integer, TreeMap<Integer, byte[]>> tocs = new TreeMap<>(); // TOC -> number -> data
    /**
     * Number of the first group's TOC file; put() sends TOC 0xff entries here, so it must be set
     * before any such entry is put.
     */
    static int groupToc;
    static int written;

    public static void main(String[] args) throws Exception {
        // Lets the AWT images and fonts work without a display.
        System.setProperty("java.awt.headless", "true");
        Path data = Path.of(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // numbers SpriteGen writes: the sprite TOCs, its tables, the level maps and tile images
        for (int n = 0x09; n <= 0x25; n++) claim(n, "sprite TOC (SpriteGen)");
        for (int n = 0x3ae; n <= 0x3c4; n++) claim(n, "sprite table (SpriteGen)");
        for (int n = 0x3c5; n <= 0x4ff; n++) claim(n, "sprite image (SpriteGen)");
        for (int n = 0x600; n <= 0x631; n++) claim(n, "level map (SpriteGen)");
        for (int n = 0x640; n <= 0x647; n++) claim(n, "tile image (SpriteGen)");

        // /ffff: the ids of compressed resources: none
        write("ffff", new byte[] {0, 0});

        // init must run first: it sets groupToc, which the later puts read for TOC 0xff ids.
        init(lines(data, "init.txt"));
        String text = strings(lines(data, "strings.txt"));
        keysets(lines(data, "keysets.txt"));
        images(lines(data, "images.txt"));
        sounds(lines(data, "sounds.txt"));
        fonts(lines(data, "fonts.txt"), text);

        // TOC files are written only after every entry is collected. Claiming their numbers here
        // makes a plain resource with the same number fail.
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> toc : tocs.entrySet()) {
            claim(toc.getKey(), "TOC");
            write(Integer.toHexString(toc.getKey()), toc(toc.getValue()));
        }
        int entries = 0;
        for (TreeMap<Integer, byte[]> toc : tocs.values()) entries += toc.size();
        System.out.println("ResourceGen: " + written + " files, " + tocs.size() + " of them TOC files with "
                + entries + " entries, into " + out);
    }

    // --- data files ---

    static List<String[]> lines(Path data, String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            String t = line.trim();
            // A trailing comment needs a space before '#'. strings.txt is exempt so that text may
            // hold '#'.
            if (!name.equals("strings.txt") && t.indexOf(" #") > 0) t = t.substring(0, t.indexOf(" #")).trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // Splits into the keyword or id and the rest, so a line with only one word gives a
            // one-element array.
            result.add(t.split("\\s+", 2));
        }
        return result;
    }

    static int hex(String s) {
        // Parsed as long so that ids with bit 31 set fit; the cast keeps the low 32 bits, e.g.
        // "ffffffff" gives -1.
        return (int) Long.parseLong(s.startsWith("0x") ? s.substring(2) : s, 16);
    }

    /** "A" or "A..B" to the ids it stands for. */
    static List<Integer> range(String s) {
        List<Integer> ids = new ArrayList<>();
        String[] ab = s.split("\\.\\.");
        // Both ends are inclusive; "A" alone gives just A, and B below A gives no ids.
        for (int id = hex(ab[0]), last = hex(ab[ab.length - 1]); id <= last; id++) ids.add(id);
        return ids;
    }

    /** init.txt: "init ID", "indirect ID..." and "group NAME TYPE ID" lines. */
    static void init(List<String[]> lines) throws IOException {
        int initId = 0;
        List<Integer> indirect = new ArrayList<>();
        ByteArrayOutputStream groups = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(groups);
        int count = 0;
        for (String[] l : lines) {
            // Words after the keyword; empty when the line has only the keyword.
            String[] p = l.length > 1 ? l[1].split("\\s+") : new String[0];
            if (l[0].equals("init")) {
                initId = hex(p[0]);
            } else if (l[0].equals("indirect")) {
                for (String s : p) indirect.addAll(range(s));
            } else if (l[0].equals("group")) {
                g.writeUTF(p[0]);
                g.writeUTF(p[1]);
                g.writeInt(hex(p[2]));
                // Only the first group line decides the language group's TOC, e.g. id 0x20ff0123
                // gives TOC 0x123.
                if (count++ == 0) groupToc = hex(p[2]) & 0x7fff;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // INIT_DATA layout: s32 count, the s32 indirect ids, u8 group count, then per group UTF
        // name, UTF type and s32 id.
        d.writeInt(indirect.size());
        for (int id : indirect) d.writeInt(id);
        // writeByte keeps the low 8 bits of the group count.
        d.writeByte(count);
        d.write(groups.toByteArray());
        put(initId, b.toByteArray(), "INIT_DATA");
    }

    /** strings.txt: the strings, as UTF-8 bytes; returns all their text (for the fonts). */
    static String strings(List<String[]> lines) {
        StringBuilder all = new StringBuilder();
        for (String[] l : lines) {
            String s = l.length > 1 ? l[1] : "";
            // Quotes are stripped only when they sit at both ends, so a lone '"' stays as text.
            if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
            // Only the two characters backslash and n are translated; no other escapes exist.
            s = s.replace("\\n", "\n");
            all.append(s);
            // an empty string is one 0 byte, which ResourceLoader.getString reads as ""
            byte[] bytes = s.isEmpty() ? new byte[1] : s.getBytes(StandardCharsets.UTF_8);
            put(hex(l[0]), bytes, "string");
        }
        return all.toString();
    }

    /** keysets.txt: "ID[..ID] = ID[..ID] ...": s16 count, then the ids as s32. */
    static void keysets(List<String[]> lines) throws IOException {
        for (String[] l : lines) {
            String[] sides = l[1].split("=", 2);
            List<Integer> ids = new ArrayList<>();
            for (String s : sides[1].trim().split("\\s+")) ids.addAll(range(s));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(ids.size());
            for (int id : ids) d.writeInt(id);
            // Every key in "A..B" gets the same bytes.
            for (int key : range(l[0])) put(key, b.toByteArray(), "keyset");
        }
    }

    /** images.txt: flat colour PNGs, arrow shaped on request. */
    static void images(List<String[]> lines) throws IOException {
        for (String[] l : lines) {
            String[] p = l[1].split("\\s+");
            String[] wh = p[0].split("x");
            int w = Integer.parseInt(wh[0]);
            int h = Integer.parseInt(wh[1]);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Color(int) ignores the top byte, so the fill is always opaque.
            g.setColor(new Color(hex(p[1])));
            if (p.length > 2 && p[2].equals("up")) {
                // Apex at top centre, base along the bottom edge, e.g. 16x8 gives (0,8), (8,0),
                // (16,8).
                g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
            } else if (p.length > 2 && p[2].equals("down")) {
                g.fillPolygon(new int[] {0, w / 2, w}, new int[] {0, h, 0}, 3);
            } else {
                g.fillRect(0, 0, w, h);
            }
            g.dispose();
            put(hex(l[0]), png(img), "image");
        }
    }

    /** sounds.txt: a format 0 standard MIDI file holding one short note. */
    static void sounds(List<String[]> lines) throws IOException {
        for (String[] l : lines) {
            // The note is decimal, unlike the ids, and should stay within 0..127, the MIDI data
            // byte range.
            int note = Integer.parseInt(l[1].trim());
            byte[] track = {
                0x00, (byte) 0xC0, 0x00,                           // piano
                0x00, (byte) 0x90, (byte) note, 0x60,              // note on
                0x60, (byte) 0x80, (byte) note, 0x40,              // note off, 96 ticks later
                0x00, (byte) 0xFF, 0x2F, 0x00                      // end of track
            };
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);    // format 0
            d.writeShort(1);    // one track
            d.writeShort(96);   // ticks per quarter note
            d.writeBytes("MTrk");
            // The chunk length counts only the event bytes, 15 here.
            d.writeInt(track.length);
            d.write(track);
            put(hex(l[0]), b.toByteArray(), "sound");
        }
    }

    /**
     * fonts.txt: renders the glyphs of every printable ASCII character and of every other
     * character the strings use (both cases), white with a dark outline, packs them into a PNG
     * sheet and writes the metrics record BitmapFont.load reads: 4 unused bytes, u8 baseline,
     * u8 line height, s8 char spacing, 1 unused byte, u16 glyph count, u16 advance-only count,
     * UTF glyph chars, per glyph (s16 sheet x, s16 sheet y, s8 w, s8 h, s8 x offset, s8 y offset,
     * s8 advance, 1 unused byte), UTF advance-only chars, per char (1 unused byte, s8 advance).
     */
    static void fonts(List<String[]> lines, String text) throws Exception {
        TreeSet<Character> chars = new TreeSet<>();
        // The space is left out here; it is written as the one advance-only character.
        for (char c = '!'; c <= '~'; c++) chars.add(c);
        for (char c : text.toCharArray()) {
            // Only characters above '~' need case partners, because all of ASCII is already in the
            // set.
            if (c > '~') {
                chars.add(c);
                chars.add(Character.toUpperCase(c));
                chars.add(Character.toLowerCase(c));
            }
        }
        for (String[] l : lines) {
            String[] p = l[1].split("\\s+");
            File file = new File(FONT_DIR + p[1]);
            // The fallback is created at size 1 and gets its real size from deriveFont below.
            Font font = file.exists() ? Font.createFont(Font.TRUETYPE_FONT, file)
                    : new Font("SansSerif", p[1].contains("Bold") ? Font.BOLD : Font.PLAIN, 1);
            font = font.deriveFont(Float.parseFloat(p[2]));
            makeFont(hex(l[0]), hex(p[0]), font, chars);
        }
    }

    static void makeFont(int sheetId, int metricsId, Font font, TreeSet<Character> chars) throws IOException {
        BufferedImage scratch = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scratch.createGraphics();
        sg.setFont(font);
        FontMetrics fm = sg.getFontMetrics();
        // The 8-pixel margin above and left leaves room for the outline; anything past the 64x64
        // scratch area is cut off.
        int pen = 8 + fm.getAscent();               // pen position in the scratch image
        int spacing = 1;                             // keeps the outlines apart

        List<Character> glyphs = new ArrayList<>();
        List<BufferedImage> images = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();       // x offset, top, advance
        int top = 64, bottom = 0;
        for (char c : chars) {
            // draw the glyph with its pen at (8, pen), then outline and crop it
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 8, pen);
            g.dispose();
            BufferedImage outlined = outline(img);
            int x0 = 64, y0 = 64, x1 = -1, y1 = -1;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    if ((outlined.getRGB(x, y) >>> 24) != 0) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
                }
            }
            // A character that draws no pixels gets no glyph and no metrics entry.
            if (x1 < 0) continue;   // no pixels: not in this font
            glyphs.add(c);
            images.add(outlined.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
            // x offset is relative to the pen x of 8; y0 is still absolute and made relative to
            // top when written.
            boxes.add(new int[] {x0 - 8, y0, fm.charWidth(c)});
            top = Math.min(top, y0);
            bottom = Math.max(bottom, y1);
        }
        // the line: from the highest glyph top to the lowest glyph bottom, and one free row
        int baseline = pen - top;
        // bottom - top + 1 rows of ink plus the free row, e.g. top 9 and bottom 24 give 17.
        int height = bottom - top + 2;

        // pack the glyphs in rows of a sheet 128 pixels wide
        int sheetW = 128, x = 0, y = 0, rowH = 0;
        int[][] at = new int[images.size()][];
        for (int i = 0; i < images.size(); i++) {
            BufferedImage img = images.get(i);
            // Starts a new row when the glyph would pass the right edge; a glyph wider than the
            // sheet still starts at x 0.
            if (x + img.getWidth() > sheetW) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            at[i] = new int[] {x, y};
            x += img.getWidth();
            rowH = Math.max(rowH, img.getHeight());
        }
        // Height is the last row's y plus that row's tallest glyph.
        BufferedImage sheet = new BufferedImage(sheetW, y + rowH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < images.size(); i++) g.drawImage(images.get(i), at[i][0], at[i][1], null);
        g.dispose();
        put(sheetId, png(sheet), "font sheet");

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeByte(baseline);
        d.writeByte(height);
        d.writeByte(spacing);
        d.writeByte(0);
        d.writeShort(glyphs.size());
        // The count of advance-only characters; only the space is written below.
        d.writeShort(1);                             // the space advances only
        StringBuilder names = new StringBuilder();
        for (char c : glyphs) names.append(c);
        // writeUTF writes modified UTF-8 with a u16 length prefix, so it is limited to 65535
        // bytes.
        d.writeUTF(names.toString());
        for (int i = 0; i < glyphs.size(); i++) {
            BufferedImage img = images.get(i);
            int[] box = boxes.get(i);
            d.writeShort(at[i][0]);
            d.writeShort(at[i][1]);
            d.writeByte(img.getWidth());
            d.writeByte(img.getHeight());
            d.writeByte(box[0]);
            d.writeByte(box[1] - top);
            d.writeByte(box[2]);
            d.writeByte(0);
        }
        d.writeUTF(" ");
        d.writeByte(0);
        // The space's advance includes the char spacing.
        d.writeByte(fm.charWidth(' ') + spacing);
        put(metricsId, b.toByteArray(), "font metrics");
        System.out.println("font " + Integer.toHexString(sheetId) + ": " + glyphs.size()
                + " glyphs, line height " + height + ", sheet " + sheetW + "x" + sheet.getHeight());
    }

    /** White pixels kept, every clear pixel next to one (8 ways) made dark. */
    static BufferedImage outline(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((img.getRGB(x, y) >>> 24) != 0) {
                    result.setRGB(x, y, 0xFFFFFFFF);
                    continue;
                }
                boolean near = false;
                for (int dy = -1; dy <= 1 && !near; dy++) {
                    for (int dx = -1; dx <= 1 && !near; dx++) {
                        int nx = x + dx, ny = y + dy;
                        // Neighbours are read from the source image, not from result, so the
                        // outline stays one pixel thick.
                        near = nx >= 0 && ny >= 0 && nx < w && ny < h && (img.getRGB(nx, ny) >>> 24) != 0;
                    }
                }
                if (near) result.setRGB(x, y, 0xFF202020);
            }
        }
        return result;
    }

    // --- output ---

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Puts a resource where ResourceLoader looks for its id: a TOC entry or a file. */
    static void put(int id, byte[] bytes, String what) {
        // The cache key; two resources sharing it collide even if their ids differ.
        int number = id & 0x7fff;
        if ((id & 0x20000000) != 0) {
            int toc = (id >> 16) & 0xff;
            if (toc == 0xff) toc = groupToc;
            // A TOC entry gets no file of its own; its TOC file is written at the end of main.
            tocs.computeIfAbsent(toc, k -> new TreeMap<>()).put(number, bytes);
            claim(number, what + " " + Integer.toHexString(id));
        } else {
            claim(number, what + " " + Integer.toHexString(id));
            write(Integer.toHexString(number), bytes);
        }
    }

    static void claim(int number, String what) {
        String before = used.put(number, what);
        if (before != null) {
            throw new IllegalStateException("resource number " + Integer.toHexString(number)
                    + " used twice: " + before + ", " + what);
        }
    }

    /**
     * A TOC file (ResourceLoader.loadTOC): u16 flags (0x4000: 32-bit offsets), u16 n,
     * n x (u16 number, u16|s32 offset from the file start), s32 end, then the entries.
     */
    static byte[] toc(TreeMap<Integer, byte[]> entries) {
        try {
            int n = entries.size();
            int length = 0;
            for (byte[] e : entries.values()) length += e.length;
            // Offsets must fit in u16 unless the whole file (header, 4-byte index entries, end
            // offset, data) exceeds 0xffff.
            boolean wide = 4 + n * 4 + 4 + length > 0xffff;
            // Offsets count from the file start, so the first entry begins after the header, n
            // index entries and the s32 end.
            int offset = 4 + n * (wide ? 6 : 4) + 4;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(wide ? 0x4000 : 0);
            d.writeShort(n);
            for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
                d.writeShort(e.getKey());
                if (wide) d.writeInt(offset); else d.writeShort(offset);
                offset += e.getValue().length;
            }
            // The end offset equals the file length.
            d.writeInt(offset);
            for (byte[] e : entries.values()) d.write(e);
            return b.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void write(String name, byte[] bytes) {
        written++;
        // Names are lowercase hex without leading zeros, e.g. number 0x3a gives "3a".
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
