/* Stand-in for the host: a stack of items; its display name is the item's id. */
package net.minecraft.item;

public class ItemStack {
    private final Item item;

    public ItemStack(Item item, int amount, int meta) { this.item = item; }

    public String func_82833_r() { return item.id; }
}
