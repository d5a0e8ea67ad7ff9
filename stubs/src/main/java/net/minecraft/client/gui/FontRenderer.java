/*
 * Stand-in for the host: the game's own font, measured as a fixed six units a character (format
 * codes take none); drawing is a no-op that returns the end x.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

public class FontRenderer implements IResourceManagerReloadListener {
    public int field_78288_b = 9;
    public Random field_78289_c = new Random();

    public FontRenderer(GameSettings settings, ResourceLocation location, TextureManager textures, boolean unicode) { }

    public void func_110549_a(IResourceManager resources) { }

    /**
     * Every other character is 6 wide here, unlike the game's per-glyph widths.
     */
    public int func_78263_a(char character) { return character == '\u00a7' ? -1 : 6; }

    /**
     * Bold adds nothing here, though the game widens bold text.
     */
    public int func_78256_a(String text) {
        int width = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += func_78263_a(text.charAt(i));
        }
        return width;
    }

    public String func_78269_a(String text, int width) { return func_78262_a(text, width, false); }

    public String func_78262_a(String text, int width, boolean fromEnd) {
        for (int length = text.length(); length > 0; length--) {
            String part = fromEnd ? text.substring(text.length() - length) : text.substring(0, length);
            if (func_78256_a(part) <= width) return part;
        }
        return "";
    }

    /**
     * Breaks by width alone, never at spaces, and carries no format codes onto the next line, as
     * the game does.
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String rest : text.split("\n", -1)) {
            do {
                String line = func_78269_a(rest, width);
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, 1);
                lines.add(line);
                rest = rest.substring(line.length());
            } while (!rest.isEmpty());
        }
        return lines;
    }

    public int func_78267_b(String text, int width) { return func_78271_c(text, width).size() * field_78288_b; }

    public void func_78279_b(String text, int x, int y, int width, int color) { }

    public int func_175064_b(char code) {
        int index = "0123456789abcdef".indexOf(Character.toLowerCase(code));
        return index < 0 ? -1 : index * 0x111111;
    }

    public int func_78276_b(String text, int x, int y, int color) { return func_175065_a(text, x, y, color, false); }
    public int func_175063_a(String text, float x, float y, int color) { return func_175065_a(text, x, y, color, true); }

    public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        return (int) x + func_78256_a(text) + (shadow ? 1 : 0);
    }
}
