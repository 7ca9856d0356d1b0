/*
 * Checks the text renderer's wrapping and row counts against its own plain font, the sprite bank's
 * reading of shipped sprite files, and that the loaded text tables, icons and NPC sprites match
 * what GameData names. Play.start loads these resources first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The text renderer's wrapping and row counting, the sprite bank's file reading, and the shipped
 * text tables and art that every screen draws from.
 */
public class DrawingTest {
    /**
     * Builds a text {codes, glyphs} from a string with the given switch indices.
     */
    private static int[][] text(String s, int[] codes) {
        int[] glyphs = new int[s.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = s.charAt(i);
        }
        return new int[][] {codes, glyphs};
    }

    private static String string(int[][] row) {
        return new String(SpriteRenderer.toChars(row[1]));
    }

    @Test
    public void wrapsAtSpacesWithinTheWidthAndAtNewLines() throws Exception {
        Play.start();
        SpriteRenderer renderer = GameScreen.spriteRenderer;
        Font font = renderer.plain;
        String words = "one two three four five six seven";
        // Two pixels more than "one two three", so " four" cannot join the first row.
        int width = font.stringWidth("one two three") + 2;
        int[][][] rows = renderer.buildFrames(text(words, new int[] {4, 8}), width);
        assertEquals("one two three", string(rows[0]));
        // Row 0 starts at glyph 0, so its codes keep their values.
        assertArrayEquals(new int[] {4, 8}, rows[0][0]); // "two" is highlighted
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            assertTrue(font.stringWidth(string(rows[i])) <= width);
            joined.append(i == 0 ? "" : " ").append(string(rows[i]));
        }
        // Rejoining with single spaces restores the words, so only the breaking spaces were
        // dropped.
        assertEquals(words, joined.toString());
        rows = renderer.buildFrames(text("ab\ncd", new int[0]), 200);
        assertEquals(2, rows.length);
        // The newline ends row 0 and belongs to neither row.
        assertEquals("cd", string(rows[1]));
        assertEquals(1, renderer.buildFrames(text("", new int[0]), 50).length);
        assertEquals(2, renderer.countRows(32));
        assertEquals(8, renderer.countRows(136));
    }

    @Test
    public void readsASpriteFile() throws Exception {
        Play.start();
        SpriteBank bank = SpriteRenderer.cache;
        bank.load("/s/396.otr", 396);
        assertEquals(1, bank.frameCount(396, 0));
        assertArrayEquals(new short[] {-70, -30, 60, 60, 10, -30, 60, 60, 40, -8, 16, 16}, bank.frameRects(396, 0, 0));
        // The bounds are the union of the three rects: x from -70 to 70 (width 140), y from -30 to
        // 30 (height 60).
        assertArrayEquals(new short[] {-70, -30, 140, 60}, bank.frameBounds(396, 0, 0));
        bank.load("/s/300.otr", 300);
        assertEquals(4, bank.frameCount(300, 0));
        assertEquals(2, bank.drawAnimation(0, 0, 300, 0, 1, true));
        assertEquals(0, bank.drawAnimation(0, 0, 300, 0, 3, false));
        bank.unload(300);
        // Unloading an id that was never loaded must not throw.
        bank.unload(-1);
        assertEquals(0, bank.frameCount(300, 0));
        assertEquals(0, bank.drawAnimation(0, 0, 300, 0, 1, false)); // draws nothing
    }

    @Test
    public void shippedTablesAndArtCoverWhatTheDataNames() throws Exception {
        Play.start();
        int[][][][] tables = GameScreen.spriteFrames;
        assertTrue(tables.length >= 22);
        assertEquals(GameData.items.length, tables[4].length);
        assertEquals(GameData.items.length, tables[5].length);
        assertEquals(GameData.actions.length, tables[3].length);
        assertEquals(GameData.monsters.length, tables[1].length);
        assertEquals(GameData.triggers.length, tables[11].length);
        assertEquals(GameData.triggers.length, tables[18].length);
        // Table 16 holds two rows for each of limits[14].
        assertEquals(2 * GameData.limits[14], tables[16].length);
        assertTrue(tables[6].length >= 26);
        assertTrue(tables[20].length >= 35);
        assertEquals("Equipment is locked", string(tables[6][25]));
        assertEquals("Quit the game?", string(tables[20][34]));
        // the forge confirm draws its two-digit cost from x 88 beside the centred message
        assertTrue(120 - GameScreen.spriteRenderer.plain.stringWidth(string(tables[6][14])) / 2 > 88 + 2 * 6);
        for (int i = 0; i < GameScreen.iconImages.length; i++) {
            assertNotNull(GameScreen.iconImages[i]);
        }
        short[][][] npcs = GameData.mapNpcs;
        for (int m = 0; m < npcs.length; m++) {
            for (int i = 0; i < npcs[m].length; i++) {
                SpriteRenderer.cache.load("/s/" + npcs[m][i][4] + ".otr", npcs[m][i][4]);
                // Column 4 of a map NPC row is its sprite id; animation 15 must have frames, so
                // each sprite has 16.
                assertTrue(SpriteRenderer.cache.frameCount(npcs[m][i][4], 15) > 0); // 16 animations
            }
        }
    }
}
