/*
 * Draws and wraps texts stored as int arrays, and loads them from a UTF-8 resource. loadText fills
 * tables of {no codes, glyphs} entries. buildFrames cuts one text into rows no wider than a limit
 * and re-bases the colour-switch indices for each row, so draw starts every row in the right
 * colour. draw walks those indices, alternating between the asked colour and the highlight. It can
 * first lay a shadow one pixel down and right. The highlight and shadow colours are instance state
 * that setColors changes for every later draw.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text renderer. A text is {int codes, glyphs}: glyphs are UTF-16 characters drawn with the
 * phone's font, 16 px a row. Each code is a glyph index at which the colour switches between the
 * colour asked for and the highlight colour of setColors, starting with the asked colour. The
 * shadow is drawn in the shadow colour of setColors.
 */
class SpriteRenderer {
    static int[] blinkColors = {16777215, 16773280, 16764992, 16773280};
    /**
     * The sprite bank every screen draws animations through.
     */
    static SpriteBank cache;
    int highlight = 16769120;
    int shadowColor = 0;
    /**
     * buildFrames always measures with this plain font, whatever weight the rows are later drawn
     * with.
     */
    Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Draws one text with its top at y. align 0 starts at x, 1 ends at x, 2 centres on x. weight 1
     * is bold. effect 0 is the only effect.
     */
    public void draw(int[][] text, int x, int y, int align, int weight, int effect, int color, boolean shadow) {
        Graphics g = GameScreen.graphics;
        Font font = weight == 1 ? bold : plain;
        char[] chars = toChars(text[1]);
        int width = font.charsWidth(chars, 0, chars.length);
        // Example: width 60 at x 120 gives left 90 for align 2, 60 for align 1 and 120 for align
        // 0.
        int left = align == 2 ? x - width / 2 : align == 1 ? x - width : x;
        // Resets the clip to the full 240x320 screen so a clip left by earlier drawing cannot cut
        // the text.
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        int start = 0;
        int code = 0;
        boolean high = false;
        while (start < chars.length) {
            // The segment ends at the next switch index, clamped between start and the text's end;
            // once the codes run out it ends at the text's end, which finishes the loop.
            int end = code < text[0].length ? Math.min(Math.max(text[0][code], start), chars.length) : chars.length;
            // An empty segment draws nothing but still toggles the colour below, so a code of 0
            // makes a text start highlighted and two equal codes cancel out.
            if (end > start) {
                if (shadow) {
                    g.setColor(shadowColor);
                    // The shadow goes first so the coloured glyphs cover it.
                    g.drawChars(chars, start, end - start, left + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(high ? highlight : color);
                g.drawChars(chars, start, end - start, left, y, Graphics.TOP | Graphics.LEFT);
                left += font.charsWidth(chars, start, end - start);
                start = end;
            }
            // With codes {4, 8} on "one two three": glyphs 0-3 use color, 4-7 the highlight, 8-12
            // color again.
            if (code < text[0].length) {
                code++;
                high = !high;
            }
        }
    }

    /**
     * Draws size rows of a list built by buildFrames, from row offset, one row every 16 px.
     */
    public void draw(int[][][] rows, int size, int offset, int x, int y, int align, int weight, int effect, int color, boolean shadow) {
        // Stops early when offset + size runs past the last row, so the list may draw fewer than
        // size rows.
        for (int i = 0; i < size && offset + i < rows.length; i++) {
            draw(rows[offset + i], x, y + i * 16, align, weight, effect, color, shadow);
        }
    }

    /**
     * Wraps a text into rows no wider than width px, breaking after spaces where it can and at
     * each '\n'.
     */
    public int[][][] buildFrames(int[][] text, int width) {
        char[] chars = toChars(text[1]);
        Vector rows = new Vector();
        int start = 0;
        // The isEmpty test makes an empty text still give one empty row.
        while (start < chars.length || rows.isEmpty()) {
            int end = start;
            int space = -1;
            // Grows the row while glyphs start..end fit in width; the first glyph is always taken,
            // so a glyph wider than width still moves start on. The last space seen is kept.
            while (end < chars.length && chars[end] != '\n' && (end == start || plain.charsWidth(chars, start, end - start + 1) <= width)) {
                if (chars[end] == ' ') {
                    space = end;
                }
                end++;
            }
            // The row stopped inside a word, so it is cut back to the last space. A word with no
            // space before it stays cut at the width.
            if (end < chars.length && chars[end] != '\n' && chars[end] != ' ' && space > start) {
                end = space;
            }
            // Codes before the row are counted; an odd count means the row must start highlighted,
            // so a 0 is put in front of its re-based codes.
            int before = 0;
            Vector codes = new Vector();
            for (int i = 0; i < text[0].length; i++) {
                if (text[0][i] < start) {
                    before++;
                } else if (text[0][i] < end) {
                    codes.addElement(new Integer(text[0][i] - start));
                }
            }
            int[][] row = {new int[codes.size() + before % 2], new int[end - start]};
            for (int i = 0; i < codes.size(); i++) {
                row[0][i + before % 2] = ((Integer) codes.elementAt(i)).intValue();
            }
            // Copies from text[1] itself, keeping the full int values rather than the char casts.
            System.arraycopy(text[1], start, row[1], 0, end - start);
            rows.addElement(row);
            // The space or newline the row broke at is dropped, so the next row never starts with
            // it.
            start = end < chars.length && (chars[end] == ' ' || chars[end] == '\n') ? end + 1 : end;
            if (start >= chars.length) {
                break;
            }
        }
        int[][][] frames = new int[rows.size()][][];
        rows.copyInto(frames);
        return frames;
    }

    /**
     * Rows of 16 px that fit in height px.
     */
    public int countRows(int height) {
        // Integer division: 136 px gives 8 rows, and a partial row is not counted.
        return height / 16;
    }

    /**
     * Events 10 and 21 set the highlight and shadow colours.
     */
    public void setColors(int highlight, int shadowColor) {
        this.highlight = highlight;
        this.shadowColor = shadowColor;
    }

    static char[] toChars(int[] glyphs) {
        char[] chars = new char[glyphs.length];
        for (int i = 0; i < glyphs.length; i++) {
            // Each int is cut to its low 16 bits.
            chars[i] = (char) glyphs[i];
        }
        return chars;
    }

    /**
     * Reads the text tables from a UTF-8 file: a line "@" starts the next table, and every other
     * line is one entry of it.
     */
    static int[][][][] loadText(String path) throws IOException {
        InputStream in = SpriteRenderer.class.getResourceAsStream(path);
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        Vector tables = new Vector();
        Vector entries = null;
        StringBuffer line = new StringBuffer();
        int c;
        do {
            // Reads one char at a time. A '\n' or the end of the stream closes a line, and '\r' is
            // dropped so CRLF files read the same.
            c = reader.read();
            if (c != '\n' && c != -1) {
                if (c != '\r') {
                    line.append((char) c);
                }
                continue;
            }
            // Lines before the first "@" have no table and are discarded.
            if (line.length() > 0 && line.charAt(0) == '@') {
                entries = new Vector();
                tables.addElement(entries);
            } else if (entries != null && (c != -1 || line.length() > 0)) {
                int[] glyphs = new int[line.length()];
                for (int i = 0; i < glyphs.length; i++) {
                    glyphs[i] = line.charAt(i);
                }
                entries.addElement(new int[][] {new int[0], glyphs});
            }
            line.setLength(0);
        } while (c != -1);
        reader.close();
        // Each table's Vector is copied into an array of {codes, glyphs} entries.
        int[][][][] text = new int[tables.size()][][][];
        for (int t = 0; t < text.length; t++) {
            entries = (Vector) tables.elementAt(t);
            text[t] = new int[entries.size()][][];
            entries.copyInto(text[t]);
        }
        return text;
    }
}
