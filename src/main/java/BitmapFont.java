import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Font renderer that either wraps a system font or draws glyphs from a sprite sheet.
 *
 * Two loading modes based on the key passed to the constructor:
 * - Keys whose top 24 bits are all set: system font with style, size, face and extras packed in the low bits
 * - Any other key: bitmap font from a sprite resource (high 32 bits) and a metrics resource (low 32 bits)
 *
 * The character code table (charCodes) is sorted by codepoint for binary search.
 * Positive charIndices values map to glyph data arrays (contiguous range 0..N-1);
 * negative values map to advance-only extra arrays.
 */
public class BitmapFont {

    /** System font. Null for bitmap fonts. */
    private Font font;
    private int color;
    /** Width of 'W' in the system font. */
    public int wideCharWidth;
    /** Distance from top of line box to text baseline. */
    public int baseline;
    private boolean shadow;
    /** Extra rows above the glyph line box (shifts all rendering downward). */
    private int topPadding;
    /** Total line height (includes topPadding). */
    private int height;

    private int charSpacing;

    // Bitmap font fields:

    private Sprite glyphDrawer;
    /** Total number of entries in charCodes/charIndices. */
    private int glyphCount;
    /** Sorted codepoints for binary search. */
    private int[] charCodes;
    /**
     * For each charCodes entry: positive = 1-based index into glyph data arrays,
     * negative = -(extraIndex+1) into the advance-only arrays.
     */
    private int[] charIndices;
    private short[] glyphOriginX;
    private short[] glyphOriginY;
    private byte[] glyphImageWidths;
    private byte[] glyphImageHeights;
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    private byte[] glyphAdvances;
    /** First per-entry byte of the advance-only characters; read but not used. */
    private byte[] extraLeftSpacing;
    /** Advance of the advance-only characters. */
    private byte[] extraWidths;

    /** Subtracted from measured substring widths; never assigned, so always 0. */
    private int trimWidth;

    /** Accented letters, each lowercase form followed by its uppercase form. */
    private static final char[] accentChars = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc"
            .toCharArray();

    public BitmapFont(long resKey) {
        // Top 24 bits all set selects a system font
        if ((resKey & ~0xFFFFFFFFFFL) == -1099511627776L) {
            // Bits [2:0] = style, [4:3] = size, [6:5] = face, bit 7 = shadow flag,
            // bits [11:8] = extra line height, bits [15:12] = top padding,
            // bits [39:16] = text color RGB.
            initMetrics(Font.getFont((int)(resKey & 0x60L), (int)(resKey & 7L), (int)(resKey & 0x18L)), (resKey & 0x80L) != 0L, (int)((resKey & 3840L) >> 8), (int)((resKey & 61440L) >> 12), (int)((resKey & 0xFFFFFF0000L) >> 16));
        } else {
            // Bitmap font: key format = spriteId(32) | metricsResId(32)
            load((int)(resKey >>> 32), (int)(resKey & ~0L));
        }
    }

    /**
     * Initialize system font metrics.
     */
    private void initMetrics(Font f, boolean shadow, int extraLineHeight, int pad, int color) {
        font = f;
        this.color = color;
        topPadding = pad;
        this.shadow = shadow;
        height = f.getHeight() + extraLineHeight + pad;
        baseline = f.getBaselinePosition() + pad;
        wideCharWidth = f.charWidth('W');
    }

    /**
     * Bitmap font mode. Loads the sprite sheet and the glyph metrics from resources.
     */
    private void load(int spriteId, int metricsId) {
        try {
            glyphDrawer = new Sprite(ResourceLoader.getResource(spriteId));
            // Read 8-byte header: 4 unused bytes, baseline, lineHeight, charSpacing, 1 unused byte
            DataInputStream in = new DataInputStream(ResourceLoader.openStream(metricsId));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            baseline = in.readUnsignedByte();
            height = in.readUnsignedByte();
            charSpacing = in.readByte();
            in.readByte();
            // Read glyph counts: normal glyphs + advance-only characters
            int normalCount = in.readUnsignedShort();
            int extraCount = in.readUnsignedShort();
            glyphCount = normalCount + extraCount;
            // Parallel arrays for sorted character code → glyph index mapping
            charCodes = new int[glyphCount];
            charIndices = new int[glyphCount];
            // Per-glyph data arrays (indexed 0..normalCount-1)
            glyphOriginX = new short[normalCount];
            glyphOriginY = new short[normalCount];
            glyphImageWidths = new byte[normalCount];
            glyphImageHeights = new byte[normalCount];
            glyphOffsetX = new byte[normalCount];
            glyphOffsetY = new byte[normalCount];
            glyphAdvances = new byte[normalCount];
            // Advance-only arrays (indexed 0..extraCount-1)
            extraLeftSpacing = new byte[extraCount];
            extraWidths = new byte[extraCount];
            // Read normal character codes, then advance-only character codes
            char[] normalChars = in.readUTF().toCharArray();
            for (int i = 0; i < normalCount; i++) {
                glyphOriginX[i] = in.readShort();
                glyphOriginY[i] = in.readShort();
                glyphImageWidths[i] = in.readByte();
                glyphImageHeights[i] = in.readByte();
                glyphOffsetX[i] = in.readByte();
                glyphOffsetY[i] = in.readByte();
                glyphAdvances[i] = in.readByte();
                in.readByte(); // padding byte — not used at runtime
            }
            char[] extraChars = in.readUTF().toCharArray();
            for (int i = 0; i < extraCount; i++) {
                extraLeftSpacing[i] = in.readByte();
                extraWidths[i] = in.readByte();
            }
            in.close();
            // Merge the two pre-sorted char code arrays into one sorted table.
            // Normal glyphs: positive charIndices[i] = i+1 (maps to glyph data index i).
            // Advance-only characters: negative charIndices[i] = -(i+1) (maps to extra arrays index i).
            int ni = 0, ei = 0, mi = 0;
            while (mi < glyphCount) {
                if (ei == extraCount || (ni < normalCount && normalChars[ni] < extraChars[ei])) {
                    charIndices[mi] = ni + 1;               // positive: normal glyph
                    charCodes[mi++] = normalChars[ni++];
                } else {
                    charIndices[mi] = -ei - 1;               // negative: advance-only character
                    charCodes[mi++] = extraChars[ei++];
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Binary search the sorted charCodes table for a codepoint.
     *
     * @param c codepoint to look up
     * @return positive value = 1-based index into glyph data arrays (normal character);
     *         negative value = -(index+1) into extra arrays (advance-only character);
     *         0 = not found in this font's glyph table.
     */
    private int glyphIndex(char c) {
        int found = MathUtil.binarySearch(charCodes, c, -1, glyphCount - 1);
        if (found >= 0) {
            return charIndices[found];
        }
        return 0;
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    /**
     * Calculate pixel width of a substring, minus trimWidth for bitmap fonts.
     */
    public int substringWidth(String s, int offset, int len) {
        if (font != null) {
            return font.substringWidth(s, offset, len);
        }
        int w = 0;
        if (s != null) {
            int end = offset + len;
            for (int k = offset; k < end; k++) {
                w += charWidth(s.charAt(k));
            }
        }
        return w - trimWidth;
    }

    /**
     * Measure the advance width of a single character.
     * Returns the system font width in system font mode; otherwise 0 for code 1, 1 for code 2,
     * glyph advance plus spacing for normal glyphs and the stored advance for advance-only characters.
     */
    public int charWidth(char c) {
        if (font != null) {
            return font.charWidth(c);
        } else if (c == '\u0001') {
            return 0;
        } else if (c == '\u0002') {
            return 1;
        } else {
            int width = 0;
            int idx = glyphIndex(c);
            if (idx > 0) {
                width = glyphAdvances[idx - 1] + charSpacing;   // positive: normal glyph
            } else if (idx < 0) {
                width = extraWidths[-1 - idx];               // negative: advance-only character
            }
            return width;
        }
    }

    /** Sum the advance widths of a character array subrange. */
    public int charsWidth(char[] chars, int offset, int len) {
        int w = 0;
        int end = offset + len;
        for (int k = offset; k < end; k++) {
            w += charWidth(chars[k]);
        }
        return w;
    }

    public int measureChars(char[] chars) {
        return charsWidth(chars, 0, chars.length);
    }

    /** Draw a String at (x, y) anchored top-left within the current clip. */
    public void drawString(String s, int x, int y) {
        drawChars(s.toCharArray(), 0, s.length(), x, y, Graphics2.getClipX(), Graphics2.getClipY(), Graphics2.getClipWidth(), Graphics2.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public void drawStringAnchored(String s, int x, int y, int anchor) {
        drawChars(s.toCharArray(), 0, s.length(), x, y, Graphics2.getClipX(), Graphics2.getClipY(), Graphics2.getClipWidth(), Graphics2.getClipHeight(), anchor);
    }

    public void drawCharsAnchored(char[] chars, int x, int y, int anchor) {
        drawChars(chars, 0, chars.length, x, y, Graphics2.getClipX(), Graphics2.getClipY(), Graphics2.getClipWidth(), Graphics2.getClipHeight(), anchor);
    }

    /**
     * Render a character sequence with anchor alignment and per-glyph clipping.
     * Anchor flags combine: 1=HCENTER, 2=VCENTER, 8=RIGHT, 0x20=BOTTOM, 0x40=BASELINE.
     * In bitmap mode, code 1 draws nothing and code 2 moves the pen one pixel right.
     */
    public void drawChars(char[] chars, int offset, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        ClipStack.pushClip();
        try {
            int drawY = y + topPadding;
            if (font != null) {
                // System font with optional shadow
                int totalW = charsWidth(chars, offset, len);
                if ((anchor & Graphics.HCENTER) > 0) {
                    x -= totalW >> 1;
                } else if ((anchor & Graphics.RIGHT) > 0) {
                    x -= totalW;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    drawY -= height;
                }
                if ((anchor & Graphics.BASELINE) > 0) {
                    drawY -= baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    drawY -= height >> 1;
                }
                Graphics2.setFont(font);
                if (shadow) {
                    int savedColor = Graphics2.getColor();
                    Graphics2.setColor(0);
                    Graphics2.drawChars(chars, offset, len, x + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
                    Graphics2.setColor(savedColor);
                } else if (color != 0xFFFFFE) {
                    Graphics2.setColor(color);
                }
                Graphics2.drawChars(chars, offset, len, x, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Bitmap font mode
                int totalW = charsWidth(chars, offset, len);
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= totalW >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= totalW;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    drawY -= height;
                } else if ((anchor & Graphics.BASELINE) != 0) {
                    drawY -= baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    drawY -= height >> 1;
                }
                int end = offset + len;
                for (int k = offset; k < end; k++) {
                    if (chars[k] != '\u0001') {
                        if (chars[k] == '\u0002') {
                            x++;
                        } else {
                            int idx = glyphIndex(chars[k]);
                            if (idx > 0) {
                                idx--; // convert 1-based glyph index to 0-based array index
                                byte imgW = glyphImageWidths[idx];
                                byte imgH = glyphImageHeights[idx];
                                byte shiftX = glyphOffsetX[idx];
                                byte shiftY = glyphOffsetY[idx];
                                byte advance = glyphAdvances[idx];
                                // Compute per-glyph clip intersection with the given clip rect
                                int gx = x + shiftX;
                                int gy = drawY + shiftY;
                                int clipLeft = Math.max(gx, clipX);
                                int clipTop = Math.max(gy, clipY);
                                int clipRight = clipW < 0 ? gx + imgW : Math.min(gx + imgW, clipX + clipW);
                                int clipBottom = clipH < 0 ? gy + imgH : Math.min(gy + imgH, clipY + clipH);
                                int cw = clipRight - clipLeft;
                                int ch = clipBottom - clipTop;
                                if (cw > 0 && ch > 0) {
                                    Graphics2.setClip(clipLeft, clipTop, cw, ch);
                                    // Draw the sprite sheet shifted so the glyph's origin lands inside the clip
                                    glyphDrawer.drawAt(x + shiftX - glyphOriginX[idx], drawY + shiftY - glyphOriginY[idx]);
                                }
                                x += advance + charSpacing;
                            } else if (idx < 0) {
                                x += extraWidths[-1 - idx]; // negative: advance-only character
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        ClipStack.popClip();
    }

    /**
     * Word-wrap a string to fit within a given pixel width.
     * Control codes 3, 11 and 12 are skipped at the start of a line and otherwise act as break points;
     * '\n' forces a break and ' ' marks a break point.
     *
     * @param s        string to wrap
     * @param maxWidth maximum line width in pixels
     * @return {chars, lineStarts, lineLengths, lineWidths}
     */
    public char[][] wrapLines(String s, int maxWidth) {
        int lineW = 0;
        int lineStart = 0;
        int breakPoint = 0;
        int pos = 0;
        int totalLen = s.length();
        StringBuffer startsBuf = new StringBuffer(200);
        StringBuffer lengthsBuf = new StringBuffer(200);
        StringBuffer widthsBuf = new StringBuffer(200);
        char[] text = s.toCharArray();
        while (pos < totalLen) {
            char c = text[pos];
            switch (c) {
                case '\n':
                    // Forced line break
                    startsBuf.append((char) lineStart);
                    lengthsBuf.append((char) (pos - lineStart));
                    widthsBuf.append((char) lineW);
                    lineW = 0;
                    breakPoint = ++pos;
                    lineStart = pos;
                    break;
                case '\u0003':
                case '\u000b':
                case '\f':
                    // Control codes — skipped while the line is still empty
                    if (lineW == 0) {
                        pos++;
                        continue;
                    }
                    // If line already has content, fall through as a line-break candidate
                case ' ':
                    // Word-break candidate
                    breakPoint = pos;
                default:
                    int prevW = lineW;
                    lineW += charWidth(c);
                    if (lineW >= maxWidth) {
                        // Force a line break
                        startsBuf.append((char) lineStart);
                        widthsBuf.append((char) (lineStart == breakPoint ? prevW : charsWidth(text, lineStart, breakPoint - lineStart)));
                        if (lineStart == breakPoint) {
                            // No word-break point found — break at current character
                            lengthsBuf.append((char) (pos - lineStart));
                            breakPoint = pos;
                            lineW = charWidth(c);
                        } else {
                            // Break at last break point (consume it if it is a space)
                            lengthsBuf.append((char) (breakPoint - lineStart));
                            if (text[breakPoint] == ' ') {
                                breakPoint++;
                            }
                            lineW = charsWidth(text, breakPoint, pos + 1 - breakPoint);
                        }
                        lineStart = breakPoint;
                    }
                    pos++;
            }
        }
        if (totalLen - lineStart > 0) {
            startsBuf.append((char) lineStart);
            lengthsBuf.append((char) (totalLen - lineStart));
            widthsBuf.append((char) charsWidth(text, lineStart, totalLen - lineStart));
        }
        return new char[][]{text, startsBuf.toString().toCharArray(), lengthsBuf.toString().toCharArray(), widthsBuf.toString().toCharArray()};
    }
}
