/* Stand-in for the host: a screen shown over the game, with its size, font and input entry points. */
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    protected FontRenderer field_146289_q;
    public int field_146294_l, field_146295_m;

    /** Hands the screen the game, its font and the scaled size, then initialises it. */
    public void setWorldAndResolution(Minecraft mc, FontRenderer font, int width, int height) {
        field_146297_k = mc;
        field_146289_q = font;
        field_146294_l = width;
        field_146295_m = height;
        func_73866_w_();
    }

    /** A key typed while this screen is shown. */
    public void typeKey(char character, int key) { func_73869_a(character, key); }

    public void func_73866_w_() { }
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) { }
    protected void func_73864_a(int mouseX, int mouseY, int button) { }

    protected void func_73869_a(char character, int key) {
        if (key == 1) field_146297_k.func_147108_a(null);
    }

    public void func_73876_c() { }
    public void func_146281_b() { }
    public boolean func_73868_f() { return true; }

    public void func_146274_d() {
        if (!Mouse.getEventButtonState()) return;
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        func_73864_a(x, y, Mouse.getEventButton());
    }

    public void func_146276_q_() { }
    public void func_146283_a(List<String> lines, int x, int y) { }
}
