/* Stand-in for the host: the item renderer; rendering is a no-op. */
package net.minecraft.client.renderer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;

public class RenderItem {
    public void func_180450_b(ItemStack stack, int x, int y) { }
    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) { }
}
