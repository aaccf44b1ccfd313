/*
 * Reads three line-based text files (shapes built from coloured rectangles, character archetypes
 * with animations, and level maps), checks them, and writes binary resource files named by the hex
 * of each id's low 15 bits. main must read sprites.txt before the other two files, because
 * archetype items are checked against the shapes and rect names it defines, "characters" entries
 * against its recolours, and tile parts against its colours. All parsed data lives in instance
 * fields. The image tables imageIndex and imageRects grow lazily through sprite() while archetypes
 * are encoded, so write() encodes every archetype before it writes the sprite table and the image
 * TOC. Each image is rasterised from its rectangles into a PNG, and every number is written
 * big-endian.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build-time generator (not part of the game): writes Capability's sprite table, the 22 archetypes,
 * their sprite images, the level maps and the tile images from the text files in the data folder.
 *
 *   java src/gen/SpriteGen.java DATA_DIR OUT_DIR
 *
 * Reads DATA_DIR/sprites.txt, archetypes.txt and levels.txt (their formats are described at their
 * top) and writes, in OUT_DIR, files named as ResourceLoader looks them up ("/" + hex(id & 0x7fff)):
 *   3ae        sprite table 0x030003AE (Capability.init)
 *   3af..3c4   archetypes 0x030003AF + a (Capability.loadArchetype)
 *   9          TOC 0x09 holding the sprite images 0x220903C5 + image (pack 0, Capability.getImageResourceId):
 *              resource numbers 0x3C5 up to 0x4FF
 *   600..631   level maps 0x03000600 + level (CityManager.loadData)
 *   640..647   tile images 0x02000640 + k (Camera.loadImages through keyset 0x2526030B + level)
 * All numbers big-endian, as DataInputStream reads them.
 */
public class SpriteGen {
    /**
     * The sprite table opens with one u16 per pack; only pack 0 gets a count (IMAGES), and every
     * other pack gets 0.
     */
    static final int PACKS = 29;
    static final int IMAGES = 415;             // Capability.images
    /**
     * Rect sprite indexes are IMAGE_SPRITES plus the position in rectNames, so the four rect lines
     * become sprites 498..501. The same value is the bit count of each archetype's drawn-sprite
     * bit array.
     */
    static final int IMAGE_SPRITES = 498;      // sprites 0..497 are images, 498..501 rectangles
    static final int RECT_SPRITES = 4;
    static final int MAPS = 2;
    static final int ARCHETYPES = 22;
    static final int LEVELS = 50;
    static final int TILES = 8;
    /**
     * Sprite table slots beyond the allocated images point here. sprite() refuses any index at or
     * above this value, so an allocated image never shares it.
     */
    static final int UNUSED_IMAGE = IMAGES - 1; // image of the sprites nobody draws; never loaded
    static final int SPRITE_TABLE_ID = 0x030003AE;
    static final int ARCHETYPE_ID = 0x030003AF;
    static final int IMAGE_TOC = 0x09;
    /**
     * Image s becomes resource number IMAGE_ID + s. With IMAGE_ID_LAST this allows 0x4FF - 0x3C5 +
     * 1 = 315 images (indexes 0..314), which is the tighter of the two limits checked in sprite().
     */
    static final int IMAGE_ID = 0x3C5;         // low bits of 0x220903C5
    static final int IMAGE_ID_LAST = 0x4FF;    // ResourceGen's strings take the numbers from 0x500
    static final int LEVEL_ID = 0x03000600;
    static final int TILE_ID = 0x02000640;
    /**
     * The kind of each "lot" line must be one of these 14 values, or readLevels fails.
     */
    static final int[] LOT_KINDS = {0, 1, 2, 3, 4, 5, 6, 8, 19, 20, 23, 24, 25, 26};

    /** A filled rectangle of a shape; colour null = invisible (widens the image only). */
    record Part(int x, int y, int w, int h, String colour) {}

    /**
     * One element drawn in a frame: a shape or rect sprite name, a grey flag (item() accepts it
     * only for shapes), and the offset at which the element is drawn.
     */
    record Item(String name, boolean grey, int x, int y) {}

    /**
     * duration is checked to be positive when parsed; it is written as a u16 step length.
     */
    record Frame(int duration, List<Item> items) {}

    /**
     * own is written as 1 or 0 in the map file.
     */
    record Lot(int x, int y, int kind, boolean own) {}

    /**
     * maps holds one entry per character: a recolour map index, or -1 when the character has none.
     * anims is indexed by animation number, and readArchetypes forces those numbers to run 0, 1, 2
     * and so on.
     */
    static final class Archetype {
        final List<Integer> maps = new ArrayList<>();
        final List<List<Frame>> anims = new ArrayList<>();
    }

    /**
     * legend maps a row character to the u16 tile value written for it. workersY stays -1 until a
     * "workers" line sets it, and a map left at -1 is rejected.
     */
    static final class LevelMap {
        final Map<Character, Integer> legend = new HashMap<>();
        final List<String> rows = new ArrayList<>();
        final List<Lot> lots = new ArrayList<>();
        int workersY = -1;
    }

    /**
     * Colour name to ARGB, filled from "colour" lines; colour() also accepts eight literal hex
     * digits.
     */
    final Map<String, Integer> colours = new HashMap<>();
    /**
     * Runs parallel to rects; the order of the rect lines fixes which rect sprite index each name
     * gets.
     */
    final List<String> rectNames = new ArrayList<>();
    final List<int[]> rects = new ArrayList<>();             // argb (-1 invisible), w, h
    /**
     * A later "shape" line with the same name replaces the earlier one.
     */
    final Map<String, List<Part>> shapes = new HashMap<>();
    final Map<Integer, String> recolours = new TreeMap<>();  // map index -> "grey" or "A=B C=D"
    final Archetype[] archetypes = new Archetype[ARCHETYPES];
    /**
     * Keys 0..7; readLevels requires every one of them.
     */
    final Map<Integer, List<Part>> tiles = new TreeMap<>();
    /**
     * Maps by name; levelMaps[l] holds the name of the map used by level l, and several levels may
     * share one map.
     */
    final Map<String, LevelMap> maps = new HashMap<>();
    final String[] levelMaps = new String[LEVELS];

    /** Images in sprite order: key "shape|variant" -> sprite (= image) index. */
    final Map<String, Integer> imageIndex = new LinkedHashMap<>();
    /**
     * Runs parallel to the values of imageIndex: entry s holds image s's rectangles as {x, y, w,
     * h, argb, visible}, with visible 1 or 0.
     */
    final List<List<int[]>> imageRects = new ArrayList<>();

    /**
     * Exits with status 2 on a wrong argument count. The reads run in dependency order, and
     * writing comes last.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java SpriteGen.java DATA_DIR OUT_DIR");
            System.exit(2);
        }
        // Lets BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        SpriteGen gen = new SpriteGen();
        File data = new File(args[0]);
        gen.readSprites(new File(data, "sprites.txt"));
        gen.readArchetypes(new File(data, "archetypes.txt"));
        gen.readLevels(new File(data, "levels.txt"));
        File out = new File(args[1]);
        out.mkdirs();
        gen.write(out);
    }

    // ------------------------------------------------------------------ reading

    /** Lines without comments (a line whose first non-blank is '#'); indented lines continue the one above. */
    static List<String> logicalLines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String t = raw.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            // raw.charAt(0) is reachable only when the trimmed text is non-empty, so raw has at
            // least one character. An indented line with nothing before it becomes a line of its
            // own, and a continuation is joined with one space.
            if (Character.isWhitespace(raw.charAt(0)) && !out.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1) + " " + t);
            } else {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw fail(...)" and the
     * compiler sees that control ends there.
     */
    static RuntimeException fail(String what, String line) {
        return new IllegalArgumentException(what + ": " + line);
    }

    void readSprites(File f) throws IOException {
        for (String line : logicalLines(f)) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                // The value is parsed as a long and then narrowed, so eight-digit values with the
                // top bit set, such as FF00FF00, become negative ints instead of overflowing.
                case "colour" -> colours.put(w[1], (int) Long.parseLong(w[2], 16));
                case "rect" -> {
                    rectNames.add(w[1]);
                    // -1 marks "none" in rects. Opaque white (FFFFFFFF) also narrows to -1 and
                    // could not be told apart from it, so it is rejected.
                    int argb = w[2].equals("none") ? -1 : colour(w[2], line);
                    if (argb == -1 && !w[2].equals("none")) {
                        throw fail("opaque white reads as invisible (-1) in a rectangle sprite", line);
                    }
                    rects.add(new int[] {argb, Integer.parseInt(w[3]), Integer.parseInt(w[4])});
                }
                case "shape" -> {
                    // substring(6) drops "shape "; the name comes before the first ':' and the
                    // ';'-separated parts come after it.
                    String[] nameBody = splitHead(line.substring(6), line);
                    shapes.put(nameBody[0], parts(nameBody[1], line));
                }
                case "recolour" -> {
                    // substring(9) drops "recolour "; the head must be an integer map index, and
                    // the body is either "grey" or "A=B" pairs.
                    String[] nameBody = splitHead(line.substring(9), line);
                    recolours.put(Integer.parseInt(nameBody[0]), nameBody[1].trim());
                }
                default -> throw fail("unknown line", line);
            }
        }
        // Exactly four rect lines are needed, to fill sprites 498..501.
        if (rects.size() != RECT_SPRITES) {
            throw fail("need exactly 4 rect lines", f.toString());
        }
    }

    /**
     * Splits at the first ':' and trims only the head; the body keeps its leading space, which
     * parts() trims part by part.
     */
    static String[] splitHead(String s, String line) {
        int colon = s.indexOf(':');
        if (colon < 0) {
            throw fail("missing ':'", line);
        }
        return new String[] {s.substring(0, colon).trim(), s.substring(colon + 1)};
    }

    /**
     * A name in the table wins over reading it as hex, so a colour defined under an
     * eight-hex-digit name takes its table value.
     */
    int colour(String name, String line) {
        if (colours.containsKey(name)) {
            return colours.get(name);
        }
        if (name.matches("[0-9A-Fa-f]{8}")) {
            return (int) Long.parseLong(name, 16);
        }
        throw fail("unknown colour " + name, line);
    }

    /**
     * Three part forms, separated by ';'. "outline x y w h t c" gives four bars: for example,
     * "outline 0 0 10 6 1 red" yields (0,0,10,1), (0,5,10,1), (0,0,1,6) and (9,0,1,6).
     */
    List<Part> parts(String body, String line) {
        List<Part> parts = new ArrayList<>();
        for (String p : body.split(";")) {
            String[] w = p.trim().split("\\s+");
            String c;
            switch (w[0]) {
                case "outline" -> {
                    int x = num(w[1]), y = num(w[2]), pw = num(w[3]), ph = num(w[4]), t = num(w[5]);
                    c = checked(w[6], line);
                    parts.add(new Part(x, y, pw, t, c));
                    parts.add(new Part(x, y + ph - t, pw, t, c));
                    parts.add(new Part(x, y, t, ph, c));
                    parts.add(new Part(x + pw - t, y, t, ph, c));
                }
                // "corners x y w h len t c" gives eight bars, two at each corner (one horizontal,
                // one vertical), each len long and t thick.
                case "corners" -> {
                    int x = num(w[1]), y = num(w[2]), pw = num(w[3]), ph = num(w[4]), len = num(w[5]), t = num(w[6]);
                    c = checked(w[7], line);
                    parts.add(new Part(x, y, len, t, c));
                    parts.add(new Part(x, y, t, len, c));
                    parts.add(new Part(x + pw - len, y, len, t, c));
                    parts.add(new Part(x + pw - t, y, t, len, c));
                    parts.add(new Part(x, y + ph - t, len, t, c));
                    parts.add(new Part(x, y + ph - len, t, len, c));
                    parts.add(new Part(x + pw - len, y + ph - t, len, t, c));
                    parts.add(new Part(x + pw - t, y + ph - len, t, len, c));
                }
                // The plain form is "x y w h colour"; any other word count fails.
                default -> {
                    if (w.length != 5) {
                        throw fail("bad part '" + p.trim() + "'", line);
                    }
                    parts.add(new Part(num(w[0]), num(w[1]), num(w[2]), num(w[3]), checked(w[4], line)));
                }
            }
        }
        // Checked after expansion, so a derived bar of zero size is rejected too, for example
        // corners with len 0 or an outline with t 0.
        for (Part p : parts) {
            if (p.w <= 0 || p.h <= 0) {
                throw fail("empty part", line);
            }
        }
        return parts;
    }

    /**
     * Only checks that the colour exists and returns the name itself, because names are resolved
     * later per variant (recolour maps swap names). "none" becomes null, which makes the part
     * invisible.
     */
    String checked(String colour, String line) {
        if (colour.equals("none")) {
            return null;
        }
        colour(colour, line);
        return colour;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /**
     * "characters" and "anim" lines apply to the most recent "archetype" line.
     */
    void readArchetypes(File f) throws IOException {
        Archetype a = null;
        for (String line : logicalLines(f)) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "archetype" -> {
                    int n = num(w[1]);
                    if (archetypes[n] != null) {
                        throw fail("archetype twice", line);
                    }
                    a = archetypes[n] = new Archetype();
                }
                case "characters" -> {
                    for (int i = 1; i < w.length; i++) {
                        // "-" stands for a character without a sprite map. Any other number must
                        // match a recolour line already read from sprites.txt.
                        int m = w[i].equals("-") ? -1 : num(w[i]);
                        if (m != -1 && !recolours.containsKey(m)) {
                            throw fail("no recolour " + m, line);
                        }
                        a.maps.add(m);
                    }
                }
                case "anim" -> {
                    // The written file identifies an animation by its position, so the numbers
                    // must run in sequence with no gaps.
                    if (num(w[1]) != a.anims.size()) {
                        throw fail("animations must be numbered in order", line);
                    }
                    // Removes "anim N", leaving frames separated by '|', each written as
                    // "duration: item item ...".
                    String rest = line.replaceFirst("^anim\\s+\\d+", "");
                    List<Frame> frames = new ArrayList<>();
                    for (String fr : rest.split("\\|")) {
                        String[] durItems = splitHead(fr, line);
                        List<Item> items = new ArrayList<>();
                        for (String it : durItems[1].trim().split("\\s+")) {
                            items.add(item(it, line));
                        }
                        int d = num(durItems[0].trim());
                        if (d <= 0) {
                            throw fail("durations must be positive", line);
                        }
                        frames.add(new Frame(d, items));
                    }
                    a.anims.add(frames);
                }
                default -> throw fail("unknown line", line);
            }
        }
        // Every archetype 0..21 must exist with at least one character and one animation.
        for (int i = 0; i < ARCHETYPES; i++) {
            if (archetypes[i] == null || archetypes[i].maps.isEmpty() || archetypes[i].anims.isEmpty()) {
                throw fail("archetype missing or without characters/animations", "" + i);
            }
        }
    }

    Item item(String s, String line) {
        boolean grey = s.startsWith("grey:");
        if (grey) {
            s = s.substring(5);
        }
        int x = 0, y = 0;
        int at = s.indexOf('@');
        if (at >= 0) {
            String[] xy = s.substring(at + 1).split(",");
            x = num(xy[0]);
            y = num(xy[1]);
            s = s.substring(0, at);
        }
        if (!shapes.containsKey(s) && !(rectNames.contains(s) && !grey)) {
            throw fail("unknown sprite " + s, line);
        }
        return new Item(s, grey, x, y);
    }

    /**
     * "legend", "row", "workers" and "lot" lines apply to the latest "map" line.
     */
    void readLevels(File f) throws IOException {
        LevelMap m = null;
        for (String line : logicalLines(f)) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "tile" -> {
                    String[] head = splitHead(line.substring(5), line);
                    // The tile number is the first word before ':'; the parts after it use the
                    // same syntax as shapes.
                    int k = num(head[0].split("\\s+")[0]);
                    if (k < 0 || k >= TILES) {
                        throw fail("tile number", line);
                    }
                    tiles.put(k, parts(head[1], line));
                }
                case "map" -> maps.put(w[1], m = new LevelMap());
                case "legend" -> {
                    // Words are read in "char value" pairs, and only the first character of each
                    // key counts; an odd trailing word is ignored.
                    for (int i = 1; i + 1 < w.length; i += 2) {
                        m.legend.put(w[i].charAt(0), num(w[i + 1]));
                    }
                }
                case "row" -> m.rows.add(w[1]);
                case "workers" -> m.workersY = num(w[1]);
                case "lot" -> {
                    int kind = num(w[3]);
                    if (Arrays.stream(LOT_KINDS).noneMatch(k -> k == kind)) {
                        throw fail("lot kind without a building table", line);
                    }
                    m.lots.add(new Lot(num(w[1]), num(w[2]), kind, w.length > 4 && w[4].equals("own")));
                }
                case "levels" -> {
                    // Accepts "levels 3-7 name" or "levels 3 name". Each level may be assigned
                    // only once.
                    String[] ab = w[1].split("-");
                    int from = num(ab[0]), to = ab.length > 1 ? num(ab[1]) : from;
                    for (int l = from; l <= to; l++) {
                        if (levelMaps[l] != null) {
                            throw fail("level given twice", line);
                        }
                        levelMaps[l] = w[2];
                    }
                }
                default -> throw fail("unknown line", line);
            }
        }
        for (int k = 0; k < TILES; k++) {
            if (!tiles.containsKey(k)) {
                throw fail("missing tile", "" + k);
            }
        }
        for (int l = 0; l < LEVELS; l++) {
            if (levelMaps[l] == null || !maps.containsKey(levelMaps[l])) {
                throw fail("level without a map", "" + l);
            }
        }
        for (Map.Entry<String, LevelMap> e : maps.entrySet()) {
            LevelMap lm = e.getValue();
            // A map needs at least one row, between 1 and 24 lots, and a workers road.
            if (lm.rows.isEmpty() || lm.lots.isEmpty() || lm.lots.size() > 24 || lm.workersY < 0) {
                throw fail("map needs rows, 1..24 lots and a workers road", e.getKey());
            }
            for (String r : lm.rows) {
                // Every row must be as long as the first, and each character in it needs a legend
                // entry.
                if (r.length() != lm.rows.get(0).length()) {
                    throw fail("rows of different length", e.getKey());
                }
                for (char c : r.toCharArray()) {
                    if (!lm.legend.containsKey(c)) {
                        throw fail("no legend for '" + c + "'", e.getKey());
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ images

    /** Colour of a part in a variant: "" plain, "grey", or a recolour map's text. */
    int argb(String colourName, String variant) {
        // Recolour pairs are applied in order, each compared with the current name, so they chain:
        // with "red=blue blue=green", red turns blue at the first pair and green at the second.
        String c = colourName;
        if (!variant.isEmpty() && !variant.equals("grey")) {
            for (String pair : variant.split("\\s+")) {
                String[] ab = pair.split("=");
                if (ab[0].equals(c)) {
                    c = ab[1];
                }
            }
        }
        // colourName is passed only as the text of the error message.
        int v = colour(c, colourName);
        return variant.equals("grey") ? grey(v) : v;
    }

    /**
     * Luminance uses 30/59/11 percent weights, squeezed into 70..184 and keeping alpha. For pure
     * red: 255*30/100 = 76, then 76*45/100 = 34, so the grey level is 104.
     */
    static int grey(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int l = 70 + (r * 30 + g * 59 + b * 11) / 100 * 45 / 100;
        return (argb & 0xff000000) | (l << 16) | (l << 8) | l;
    }

    /**
     * Invisible parts become argb 0 with flag 0; they are skipped when painting but still widen
     * bounds().
     */
    List<int[]> resolve(String shape, String variant) {
        List<int[]> out = new ArrayList<>();
        for (Part p : shapes.get(shape)) {
            out.add(new int[] {p.x, p.y, p.w, p.h, p.colour == null ? 0 : argb(p.colour, variant), p.colour == null ? 0 : 1});
        }
        return out;
    }

    /** Sprite index of a shape in a variant, allocating its image on first use. */
    int sprite(String shape, String variant) {
        // The key matches imageIndex's; since a new index is the map's size, insertion order
        // equals index order.
        String key = shape + "|" + variant;
        Integer s = imageIndex.get(key);
        if (s == null) {
            s = imageIndex.size();
            if (s >= UNUSED_IMAGE || IMAGE_ID + s > IMAGE_ID_LAST) {
                throw new IllegalStateException("too many sprite images: " + (s + 1));
            }
            imageIndex.put(key, s);
            imageRects.add(resolve(shape, variant));
        }
        return s;
    }

    /**
     * Returns {x, y, w, h} of the union of all rectangles, invisible ones included. For example,
     * (2,3,4,4) and (0,5,3,1) give x0=0, y0=3, x1=6, y1=7, so the result is {0,3,6,4}.
     */
    static int[] bounds(List<int[]> rs) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (int[] r : rs) {
            x0 = Math.min(x0, r[0]);
            y0 = Math.min(y0, r[1]);
            x1 = Math.max(x1, r[0] + r[2]);
            y1 = Math.max(y1, r[1] + r[3]);
        }
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * Each visible rectangle is shifted by the box origin so the box's corner lands at (0,0).
     * setRGB stores the colour without blending, so later rectangles overwrite earlier ones.
     */
    static byte[] png(List<int[]> rs, int[] b) throws IOException {
        BufferedImage img = new BufferedImage(b[2], b[3], BufferedImage.TYPE_INT_ARGB);
        for (int[] r : rs) {
            if (r[5] == 0) {
                continue;
            }
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                for (int x = r[0]; x < r[0] + r[2]; x++) {
                    img.setRGB(x - b[0], y - b[1], r[4]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------ writing

    void write(File out) throws IOException {
        // archetypes first: they allocate the images and fill the sprite maps
        List<TreeMap<Integer, Integer>> spriteMaps = new ArrayList<>();
        // One map per sprite map index, from an image sprite to its recoloured sprite; a TreeMap
        // writes the pairs in ascending source order.
        for (int m = 0; m < MAPS; m++) {
            spriteMaps.add(new TreeMap<>());
        }
        byte[][] archetypeFiles = new byte[ARCHETYPES][];
        for (int a = 0; a < ARCHETYPES; a++) {
            archetypeFiles[a] = archetype(archetypes[a], spriteMaps);
        }

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (int p = 0; p < PACKS; p++) {
            t.writeShort(p == 0 ? IMAGES : 0);                       // every image in pack 0
        }
        for (int s = 0; s < IMAGE_SPRITES; s++) {
            // An allocated sprite's image index equals its sprite index; every later slot points
            // at UNUSED_IMAGE.
            t.writeShort(s < imageIndex.size() ? s : UNUSED_IMAGE);  // image index
            t.writeByte(0);                                          // transform
        }
        // Each rect sprite is written as s32 argb, u16 width and u16 height.
        for (int[] r : rects) {
            t.writeInt(r[0]);
            t.writeShort(r[1]);
            t.writeShort(r[2]);
        }
        // Each sprite map is written as a u16 pair count followed by (from, to) u16 pairs.
        for (TreeMap<Integer, Integer> map : spriteMaps) {
            t.writeShort(map.size());
            for (Map.Entry<Integer, Integer> e : map.entrySet()) {
                t.writeShort(e.getKey());
                t.writeShort(e.getValue());
            }
        }
        save(out, SPRITE_TABLE_ID, table.toByteArray());
        for (int a = 0; a < ARCHETYPES; a++) {
            save(out, ARCHETYPE_ID + a, archetypeFiles[a]);
        }

        List<byte[]> pngs = new ArrayList<>();
        // PNGs are made in image index order, so TOC entry s is resource number IMAGE_ID + s.
        for (List<int[]> rs : imageRects) {
            pngs.add(png(rs, bounds(rs)));
        }
        save(out, IMAGE_TOC, toc(IMAGE_ID, pngs));

        for (int k = 0; k < TILES; k++) {
            List<int[]> rs = new ArrayList<>();
            for (Part p : tiles.get(k)) {
                // Tile colours are resolved with no variant; "tile k" appears only in error text.
                rs.add(new int[] {p.x, p.y, p.w, p.h, p.colour == null ? 0 : colour(p.colour, "tile " + k), p.colour == null ? 0 : 1});
            }
            int[] b = bounds(rs);
            // The union box of each tile must be exactly 0,0,32,32, matching the 32-pixel grid
            // that levelMap uses for width.
            if (b[0] != 0 || b[1] != 0 || b[2] != 32 || b[3] != 32) {
                throw fail("tile must cover 0 0 32 32", "" + k);
            }
            save(out, TILE_ID + k, png(rs, b));
        }
        // Each named map is encoded once, so levels sharing a map get identical files.
        Map<String, byte[]> mapFiles = new HashMap<>();
        for (Map.Entry<String, LevelMap> e : maps.entrySet()) {
            mapFiles.put(e.getKey(), levelMap(e.getValue()));
        }
        for (int l = 0; l < LEVELS; l++) {
            save(out, LEVEL_ID + l, mapFiles.get(levelMaps[l]));
        }
        System.out.println("SpriteGen: " + imageIndex.size() + " sprite images, " + ARCHETYPES + " archetypes, "
                + maps.size() + " maps for " + LEVELS + " levels, " + TILES + " tiles -> " + out);
    }

    /**
     * Builds three deduplicated tables: part lists (one per distinct sprite), frames (distinct
     * entry sequences, each entry pointing at a part list with an offset), and animations (frame
     * index plus duration). It also allocates recoloured images into the shared sprite maps.
     */
    byte[] archetype(Archetype a, List<TreeMap<Integer, Integer>> spriteMaps) throws IOException {
        // part lists: one per sprite the archetype draws, placed at the image's top-left corner
        Map<Integer, Integer> partList = new LinkedHashMap<>();
        List<int[]> partLists = new ArrayList<>();                 // sprite, x, y
        List<List<int[]>> frames = new ArrayList<>();              // entries: part list, x, y
        Map<String, Integer> frameIndex = new HashMap<>();
        List<List<int[]>> anims = new ArrayList<>();               // entries: frame, duration
        TreeSet<Integer> drawn = new TreeSet<>();                  // image sprites
        TreeSet<String> shapeKeys = new TreeSet<>();               // "shape|variant" drawn
        for (List<Frame> anim : a.anims) {
            List<int[]> steps = new ArrayList<>();
            for (Frame f : anim) {
                List<int[]> entries = new ArrayList<>();
                for (int i = f.items.size() - 1; i >= 0; i--) {    // SpriteAnimator draws the last entry first
                    Item it = f.items.get(i);
                    int s;
                    int[] at;
                    if (shapes.containsKey(it.name)) {
                        String variant = it.grey ? "grey" : "";
                        s = sprite(it.name, variant);
                        shapeKeys.add(it.name + "|" + variant);
                        drawn.add(s);
                        // The part list stores the image's top-left corner in shape coordinates,
                        // so drawing the cropped PNG there at the frame offset puts the pixels
                        // where the shape's parts were.
                        at = bounds(imageRects.get(s));
                    } else {
                        // Rect sprites have no PNG and are placed at 0,0.
                        s = IMAGE_SPRITES + rectNames.indexOf(it.name);
                        at = new int[] {0, 0};
                    }
                    if (!partList.containsKey(s)) {
                        partList.put(s, partLists.size());
                        partLists.add(new int[] {s, at[0], at[1]});
                    }
                    entries.add(new int[] {partList.get(s), it.x, it.y});
                }
                // The key is the text of the entries, so identical frames in any animation of this
                // archetype share one index.
                StringBuilder key = new StringBuilder();
                for (int[] e : entries) {
                    key.append(Arrays.toString(e));
                }
                Integer fi = frameIndex.get(key.toString());
                if (fi == null) {
                    fi = frames.size();
                    frameIndex.put(key.toString(), fi);
                    frames.add(entries);
                }
                steps.add(new int[] {fi, f.duration});
            }
            anims.add(steps);
        }
        // recoloured copies for the characters that draw through a sprite map
        for (int m : a.maps) {
            if (m < 0) {
                continue;
            }
            for (String key : shapeKeys) {
                String[] sv = key.split("\\|", -1);
                // Both branches of the conditional give the recolour text itself, which argb()
                // treats either as "grey" or as pairs.
                String variant = recolours.get(m).equals("grey") ? "grey" : recolours.get(m);
                // Grey images are skipped, and so are shapes the map leaves unchanged; deepEquals
                // compares the resolved int arrays by content.
                if (sv[1].equals("grey") || Arrays.deepEquals(resolve(sv[0], variant).toArray(), resolve(sv[0], sv[1]).toArray())) {
                    continue;
                }
                int from = imageIndex.get(key);
                int to = sprite(sv[0], variant);
                // Several archetypes may share a map. sprite() returns the same index for the same
                // key, so repeating a pair is accepted, and only a different target for the same
                // source throws.
                Integer old = spriteMaps.get(m).put(from, to);
                if (old != null && old != to) {
                    throw new IllegalStateException("sprite map " + m + " maps " + from + " twice");
                }
                drawn.add(to);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Each part list is written as u8 1, u16 sprite, s16 x and s16 y.
        d.writeShort(partLists.size());
        for (int[] p : partLists) {
            d.writeByte(1);
            d.writeShort(p[0]);
            d.writeShort(p[1]);
            d.writeShort(p[2]);
        }
        d.writeShort(frames.size());
        for (List<int[]> f : frames) {
            // Entry and step counts take one byte each, so byteCount limits them to 127.
            d.writeByte(byteCount(f.size()));
            for (int[] e : f) {
                d.writeShort(e[0]);
                d.writeShort(e[1]);
                d.writeShort(e[2]);
            }
        }
        d.writeShort(anims.size());
        for (List<int[]> steps : anims) {
            d.writeByte(byteCount(steps.size()));
            for (int[] st : steps) {
                d.writeShort(st[0]);
                d.writeShort(st[1]);                               // 10 ms units
            }
        }
        d.writeByte(byteCount(a.maps.size()));
        for (int m : a.maps) {
            // BitArray: u16 bit count, u16 set count, then bit s = bit (s & 7) of byte (s >> 3)
            byte[] bits = new byte[(IMAGE_SPRITES + 7) / 8];
            for (int s : drawn) {
                bits[s >> 3] |= (byte) (1 << (s & 7));
            }
            d.writeShort(IMAGE_SPRITES);
            d.writeShort(drawn.size());
            d.write(bits);
            // writeByte(-1) stores 0xFF.
            d.writeByte(m);                                        // sprite map index, -1 none
        }
        return bytes.toByteArray();
    }

    static int byteCount(int n) {
        if (n > 127) {
            throw new IllegalStateException("more than 127 entries");
        }
        return n;
    }

    /**
     * Writes three tagged blocks: 0 holds the tile grid, 1 the lots with their worker paths, and 2
     * is left empty.
     */
    byte[] levelMap(LevelMap m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int rows = m.rows.size(), cols = m.rows.get(0).length();
        // Width is in pixels: 32 per column.
        int width = cols * 32;
        d.writeByte(3);                       // blocks
        d.writeByte(0);                       // tile layer
        d.writeShort(0);
        d.writeShort(0);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(rows);                    // CityManager.loadData: height in tiles first,
        d.writeByte(cols);                    // then width (totalW = 32 * second)
        for (String r : m.rows) {
            for (char c : r.toCharArray()) {
                d.writeShort(m.legend.get(c)); // tile image, transform 0
            }
        }
        d.writeByte(1);                       // lots
        d.writeShort(m.lots.size());
        for (Lot lot : m.lots) {
            d.writeShort(lot.x);
            d.writeShort(lot.y);
            d.writeShort(lot.kind);
            d.writeShort(lot.own ? 1 : 0);
            // PathMover walks from the last point back to the lot (x, y + 16)
            int side = lot.x < width / 2 ? 0 : width;
            d.writeShort(2);
            d.writeShort(lot.x);
            d.writeShort(m.workersY);
            d.writeShort(side);
            d.writeShort(m.workersY);
        }
        d.writeByte(2);                       // Camera.mapData: nothing in it
        d.writeShort(0);
        return bytes.toByteArray();
    }

    /** TOC (ResourceLoader.loadTOC): ids in sequence from firstId, 32-bit offsets from the file start. */
    static byte[] toc(int firstId, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int n = entries.size();
        d.writeShort(0x8000 | 0x4000);
        d.writeShort(n);
        d.writeShort(firstId);
        int offset = 2 + 2 + 2 + 4 * n + 4;
        for (byte[] e : entries) {
            d.writeInt(offset);
            offset += e.length;
        }
        d.writeInt(offset);
        for (byte[] e : entries) {
            d.write(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The file name is the hex of the low 15 bits: 0x030003AE becomes "3ae", 0x02000640 + 3
     * becomes "643", and IMAGE_TOC becomes "9".
     */
    static void save(File dir, int id, byte[] data) throws IOException {
        Files.write(new File(dir, Integer.toHexString(id & 0x7fff)).toPath(), data);
    }
}
