/* Stand-in for the host: an item type. The stand-in game holds the vanilla items, those under "minecraft:". */
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;

public class Item {
    private static final Map<String, Item> REGISTRY = new HashMap<>();
    final String id;

    private Item(String id) { this.id = id; }

    public static Item func_111206_d(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        return full.startsWith("minecraft:") && full.length() > 10 ? REGISTRY.computeIfAbsent(full, Item::new) : null;
    }
}
