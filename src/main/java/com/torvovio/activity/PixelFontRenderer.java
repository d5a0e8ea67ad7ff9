/*
 * Renders menu text with an embedded pixel font, and falls back to a supplied FontRenderer when
 * the font can't be loaded or a character isn't in it. create builds one shared instance per
 * texture manager and registers it for resource reloads. Measuring, trimming and wrapping are
 * delegated to PixelFontFace. Drawing walks each string, applying section-sign formatting codes,
 * and emits one textured quad per glyph. Each glyph comes from a 256x256 page texture covering 256
 * code points; pages are built lazily, kept in a small LRU cache and dropped on reload.
 */
package com.torvovio.activity;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Text renderer for the mod menu, drawing glyphs from an embedded pixel font.
 */
public final class PixelFontRenderer extends FontRenderer {

    public static final int PIXEL_HEIGHT = 12;
    public static final int RECOMMENDED_LINE_HEIGHT = 14; // 12px glyph + 2px leading

    private static final String FACE = "/assets/friendsactivity/font/"
            + "fusion-pixel-12px-monospaced-zh_hans.ttf";
    private static final String COLOR_CODES = "0123456789abcdef";
    private static PixelFontRenderer shared;

    private final FontRenderer fallback;
    private final PixelFontFace face;
    private final TextureManager textures;
    /**
     * Uses access order, so every get moves a page to the tail and iteration starts at the least
     * recently used page.
     */
    private final Map<Integer, ResourceLocation> pages =
            new LinkedHashMap<Integer, ResourceLocation>(32, 0.75F, true);
    private static final int MAX_PAGES = 128;

    /**
     * Returns the fallback unchanged if it is already a pixel renderer or either argument is null.
     * A cached instance is reused only while the client's texture manager is the same object. Any
     * failure to load the face is logged, and the fallback is returned.
     */
    public static FontRenderer create(Minecraft client, FontRenderer fallback) {
        if (fallback instanceof PixelFontRenderer) return fallback;
        if (client == null || fallback == null) return fallback;
        try {
            if (shared != null && shared.textures == client.func_110434_K()) {
                return shared;
            }
            PixelFontRenderer font = new PixelFontRenderer(client, fallback);
            if (client.func_110442_L() instanceof IReloadableResourceManager) {
                ((IReloadableResourceManager) client.func_110442_L())
                        .func_110542_a(font);
            }
            shared = font;
            return font;
        } catch (Exception e) {
            System.err.println("[FriendsActivity] Menu pixel font unavailable; "
                    + "native font retained: " + e);
            return fallback;
        }
    }

    /**
     * Throws if the face resource is missing or unreadable, which create catches.
     */
    private PixelFontRenderer(Minecraft client, FontRenderer fallback)
            throws Exception {
        // Text dimensions come from the embedded face; ascii.png is only
        // passed to satisfy the superclass constructor.
        super(client.field_71474_y, new ResourceLocation(
                "textures/font/ascii.png"), client.func_110434_K(), false);
        this.fallback = fallback;
        this.textures = client.func_110434_K();
        InputStream stream = PixelFontRenderer.class
                .getResourceAsStream(FACE);
        this.face = new PixelFontFace(stream);
        // Sets the inherited height field to 12 so callers that read it space lines to match the
        // glyphs.
        field_78288_b = PIXEL_HEIGHT;
    }

    @Override
    public void
    func_110549_a(IResourceManager resourceManager) {
        // The null guard covers a call that arrives before this class's field initialisers have
        // run. After that, every cached page texture is deleted so pages are rebuilt from the
        // face, and the height is set to 12 again after the superclass reload.
        super.func_110549_a(resourceManager);
        if (pages != null && textures != null) {
            for (ResourceLocation page : pages.values()) {
                textures.func_147645_c(page);
            }
            pages.clear();
        }
        field_78288_b = PIXEL_HEIGHT;
    }

    @Override
    public int func_78256_a(String text) {
        return face == null ? super.func_78256_a(text) : face.width(text);
    }

    @Override
    public int func_78263_a(char character) {
        if (face == null) return super.func_78263_a(character);
        // A section sign reports -1 because it starts a formatting code and takes no space.
        return character == '\u00a7' ? -1 : face.advance(character);
    }

    @Override
    public String func_78269_a(String text, int width) {
        return this.func_78262_a(text, width, false);
    }

    @Override
    public String
    func_78262_a(String text, int width, boolean fromEnd) {
        return face.trim(text, width, fromEnd);
    }

    @Override
    public List<String> func_78271_c(String text, int width) {
        return face.wrap(text, width);
    }

    @Override
    public int func_78267_b(String text, int width) {
        // Height is line count times 12, so three wrapped lines give 36.
        return face.wrap(text, width).size() * PIXEL_HEIGHT;
    }

    @Override
    public void func_78279_b(
            String text, int left, int top, int width, int color) {
        // Lines are stepped by PIXEL_HEIGHT, not RECOMMENDED_LINE_HEIGHT.
        for (String line : face.wrap(text, width)) {
            func_78276_b(line, left, top, color);
            top += PIXEL_HEIGHT;
        }
    }

    @Override
    public int func_175064_b(char code) {
        int index = COLOR_CODES.indexOf(Character.toLowerCase(code));
        // Unknown codes map to white; for example 'c' is index 12, which palette turns into
        // 0xFF5555.
        return index < 0 ? 0xFFFFFF : palette(index);
    }

    @Override
    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    @Override
    public int
    func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    @Override
    public int func_175065_a(String text, float x, float y, int color,
            boolean shadow) {
        if (text == null) return 0;
        int px = Math.round(x), py = Math.round(y);
        // A colour with a zero alpha byte is made opaque, so 0xFFFFFF becomes 0xFFFFFFFF. A colour
        // with any nonzero alpha is kept as it is.
        if ((color & 0xFF000000) == 0) color |= 0xFF000000;
        GlStateManager.func_179147_l();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // The shadow is drawn first, offset one pixel, so the main text covers it.
        if (shadow) draw(text, px + 1, py + 1, color, true);
        draw(text, px, py, color, false);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // The returned end x includes one extra pixel when a shadow was drawn.
        return px + face.width(text) + (shadow ? 1 : 0);
    }

    public int drawScaledString(String text, int x, int y, int color,
            int scale, boolean shadow) {
        // Scale is clamped to at least 1. The pop runs in finally so the matrix stack stays
        // balanced even if drawing throws. The returned x omits the shadow pixel; width 30 at
        // scale 2 returns x + 60.
        int actualScale = Math.max(1, scale);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(actualScale, actualScale, 1);
        try {
            func_175065_a(text, 0, 0, color, shadow);
        } finally {
            GlStateManager.func_179121_F();
        }
        return x + face.width(text) * actualScale;
    }

    private ResourceLocation page(int codePoint) {
        // Each page holds 256 code points, so 'A' (65) is on page 0 and has local index 65.
        int planeAndPage = codePoint >>> 8;
        ResourceLocation page = pages.get(planeAndPage);
        boolean created = false;
        if (page == null) {
            DynamicTexture texture = new DynamicTexture(
                    face.page(planeAndPage));
            texture.func_174936_b(false, false);
            page = textures.func_110578_a("friendsactivity_pixel_"
                    + planeAndPage, texture);
            pages.put(planeAndPage, page);
            created = true;
            // Once the cache passes 128 pages, the least recently used page is removed and its GL
            // texture deleted.
            if (pages.size() > MAX_PAGES) {
                Iterator<ResourceLocation> old =
                        pages.values().iterator();
                ResourceLocation evicted = old.next();
                old.remove();
                textures.func_147645_c(evicted);
            }
        }
        // The page is bound before the filter calls so they apply to it. Nearest filtering is set
        // only on first creation, because filter settings stay with the texture.
        textures.func_110577_a(page);
        if (created) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                    GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        return page;
    }

    private void glyph(int codePoint, int x, int y, boolean bold,
            boolean italic, int color) {
        int advance = face.advance(codePoint);
        if (advance == 0 || Character.isWhitespace(codePoint)) return;
        // Characters missing from the face are drawn by the fallback renderer, centred in the
        // pixel advance and one pixel lower.
        if (!face.supports(codePoint)) {
            String value = new String(Character.toChars(codePoint));
            int fallbackWidth = fallback.func_78256_a(value);
            fallback.func_78276_b(value, x + Math.max(0,
                    (advance - fallbackWidth) / 2), y + 1, color);
            return;
        }
        page(codePoint);
        setColor(color);
        int local = codePoint & 0xFF;
        // Cells are 16 pixels on a 16x16 grid with a 2-pixel inset. Local index 65 is column 1,
        // row 4, giving u = 18/256 and v = 66/256.
        float u = (PixelFontFace.CELL * (local % PixelFontFace.CELL) + PixelFontFace.PADDING) / 256.0F;
        float v = (PixelFontFace.CELL * (local / PixelFontFace.CELL) + PixelFontFace.PADDING) / 256.0F;
        float width = advance / 256.0F;
        float height = PIXEL_HEIGHT / 256.0F;
        int slant = italic ? 2 : 0;
        quad(x, y, advance, PIXEL_HEIGHT, u, v, width, height, slant);
        // Bold is faked by a second quad shifted one pixel, and only for ASCII.
        if (bold && codePoint < 128) {
            quad(x + 1, y, advance, PIXEL_HEIGHT, u, v, width, height, slant);
        }
    }

    private static void quad(int x, int y, int width, int height,
            float u, float v, float textureWidth, float textureHeight,
            int slant) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(u, v);
        // Italic moves only the top vertices right by the slant, shearing the glyph.
        GL11.glVertex3f(x + slant, y, 0);
        GL11.glTexCoord2f(u, v + textureHeight);
        GL11.glVertex3f(x, y + height, 0);
        GL11.glTexCoord2f(u + textureWidth, v + textureHeight);
        GL11.glVertex3f(x + width, y + height, 0);
        GL11.glTexCoord2f(u + textureWidth, v);
        GL11.glVertex3f(x + width + slant, y, 0);
        GL11.glEnd();
    }

    private void draw(String text, int left, int top, int color,
            boolean shadow) {
        int x = left, y = top, activeColor = color;
        boolean bold = false, italic = false, underline = false,
                strikethrough = false, obfuscated = false;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            // A section sign followed by a character consumes both. Any colour code keeps the
            // caller's alpha and, like 'r', clears all style flags.
            if (codePoint == '\u00a7' && i < text.length()) {
                char code = Character.toLowerCase(text.charAt(i++));
                int colorIndex = COLOR_CODES.indexOf(code);
                if (colorIndex >= 0) {
                    activeColor = (color & 0xFF000000) |
                            palette(colorIndex);
                    obfuscated = strikethrough = underline = italic = bold =
                            false;
                } else if (code == 'r') {
                    activeColor = color;
                    obfuscated = strikethrough = underline = italic = bold =
                            false;
                } else if (code == 'k') obfuscated = true;
                else if (code == 'l') bold = true;
                else if (code == 'm') strikethrough = true;
                else if (code == 'n') underline = true;
                else if (code == 'o') italic = true;
                continue;
            }
            // A newline returns to the left edge and moves down 12 pixels.
            if (codePoint == '\n') {
                x = left;
                y += PIXEL_HEIGHT;
                continue;
            }
            int charWidth = face.advance(codePoint);
            int drawColor = shadow ? darken(activeColor) : activeColor;
            int drawn = obfuscated && charWidth == 6 ? 33 + field_78289_c.nextInt(90)
                    : codePoint;
            glyph(drawn, x, y, bold, italic, drawColor);
            // Bold adds one pixel to the advance of visible glyphs, and underline and
            // strikethrough span that widened advance.
            int advance = charWidth + ((bold && charWidth > 0) ? 1 : 0);
            if (underline) line(x, y + PIXEL_HEIGHT - 1, advance, drawColor);
            if (strikethrough) line(x, y + PIXEL_HEIGHT / 2, advance,
                    drawColor);
            x += advance;
        }
    }

    private static void line(int x, int y, int width, int color) {
        // Texturing is turned off so the bar is a solid colour, then turned back on for later
        // glyphs.
        GlStateManager.func_179090_x();
        setColor(color);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x, y, 0);
        GL11.glVertex3f(x, y + 1, 0);
        GL11.glVertex3f(x + width, y + 1, 0);
        GL11.glVertex3f(x + width, y, 0);
        GL11.glEnd();
        GlStateManager.func_179098_w();
    }

    private static void setColor(int color) {
        // The colour is ARGB; the unsigned shift keeps the alpha in the range 0 to 255.
        GlStateManager.func_179131_c(
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F);
    }

    private static int darken(int color) {
        // Masking the low two bits of each channel before shifting divides every channel by four
        // without borrowing bits from its neighbour, so 0xFFFFFFFF becomes 0xFF3F3F3F.
        return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
    }

    private static int palette(int index) {
        // Bit 3 adds 85 to every channel and bits 2, 1 and 0 add 170 to red, green and blue. Index
        // 7 gives 0xAAAAAA.
        int bright = ((index >> 3) & 1) * 85;
        int red = bright + ((index >> 2) & 1) * 170;
        int green = bright + ((index >> 1) & 1) * 170;
        int blue = bright + (index & 1) * 170;
        // Index 6 would be 170,170,0; the extra 85 makes red 255, giving 0xFFAA00.
        if (index == 6) red += 85;
        return (red << 16) | (green << 8) | blue;
    }
}
