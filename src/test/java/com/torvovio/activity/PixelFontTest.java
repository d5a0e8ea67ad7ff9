/*
 * Checks that screens draw with the bundled pixel font, including its end x at scale 2 and a page
 * cache that stops at 128 loaded pages. Also tests the face directly: widths with bold and reset
 * codes, trimming from either end, the active format at an index, and wrapping that keeps empty
 * lines, carries formats and always advances.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The bundled pixel font, and the measuring, trimming and wrapping rules of its face. */
public class PixelFontTest {
    private static final String FACE = "/assets/friendsactivity/font/fusion-pixel-12px-monospaced-zh_hans.ttf";

    @Test
    public void screensGetThePixelFontWhichMeasuresTrimsWrapsAndEvictsPages() {
        Game game = new Game().run("tick", "key 62", "tick");
        PixelFontRenderer font = (PixelFontRenderer) Game.get(game.screen(), "field_146289_q");
        // ASCII glyphs are 6 wide and bold ones 7, so §lAB is 14 and trimming to 13 keeps §lA.
        assertEquals(12, font.func_78256_a("国"));
        assertEquals(14, font.func_78256_a("§lAB"));
        assertEquals("§lA", font.func_78269_a("§lAB", 13));
        assertEquals(Arrays.asList("AB", "CD"), font.func_78271_c("AB CD", 18));
        assertEquals(24, font.func_78267_b("AB CD", 18));
        // Scale 2 doubles the 12 of AB, ending at x 34.
        assertEquals(10 + 24, font.drawScaledString("AB", 10, 0, 0xFFFFFF, 2, false));
        PixelFontFace face = (PixelFontFace) Game.get(font, "face");
        StringBuilder pages = new StringBuilder();
        // Takes one supported character from each of 130 distinct 256-code-point pages, so drawing
        // them must evict down to 128 loaded textures.
        for (int page = 0, found = 0; found < 130; page++) {
            for (int codePoint = page * 256 + 33; codePoint < page * 256 + 256; codePoint++) {
                if (face.supports(codePoint) && !Character.isWhitespace(codePoint)) { pages.appendCodePoint(codePoint); found++; break; }
            }
        }
        font.func_78276_b(pages.toString(), 0, 0, 0xFFFFFF);
        assertEquals(128, game.main.game.func_110434_K().loaded.size());
    }

    @Test
    public void faceWidthsTrimAndFormatCodes() throws Exception {
        PixelFontFace face = new PixelFontFace(PixelFontFace.class.getResourceAsStream(FACE));
        assertEquals(18, face.width("AB\nCDE"));
        assertEquals(12, face.width("A§"));
        // §r ends bold: 7 + 6 = 13.
        assertEquals(13, face.width("§lA§rA"));
        assertEquals("AB", face.trim("AB\nCD", 100, false));
        assertEquals("", face.trim("AB", 0, false));
        // Trimming from the end keeps BC, at 14, together with the format codes that applied to
        // it.
        assertEquals("§a§lBC", face.trim("§a§lABC", 14, true));
        assertEquals("", face.trim("国", 6, true));
        assertEquals("§a§l", PixelFontFace.formatAt("§a§lHi", 4));
        // A colour code clears earlier styles and §r clears all of them; the repeated §o appears
        // once.
        assertEquals("§b", PixelFontFace.formatAt("§l§bX", 5));
        assertEquals("§o", PixelFontFace.formatAt("§a§r§o§oX", 8));
        assertEquals("", PixelFontFace.formatAt("X§a", 2));
    }

    @Test
    public void wrapKeepsEmptyLinesCarriesFormatAndAlwaysAdvances() throws Exception {
        PixelFontFace face = new PixelFontFace(PixelFontFace.class.getResourceAsStream(FACE));
        assertEquals(Arrays.asList("A", "", "B", ""), face.wrap("A\n\nB\n", 50));
        assertEquals(Arrays.asList("§aAB", "§aCD"), face.wrap("§aAB CD", 18));
        assertEquals(Arrays.asList("ABC", "DEF"), face.wrap("ABCDEF", 18));
        // A glyph wider than the limit still takes a line of its own, so wrapping never stalls.
        assertEquals(Arrays.asList("国", "国"), face.wrap("国国", 6));
        assertEquals(Arrays.asList(" A"), face.wrap(" A", 12));
    }
}
