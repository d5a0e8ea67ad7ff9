/* Stand-in for the host: keeps the registered dynamic textures by location; binding is a no-op. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    /** The textures loaded now, by location. */
    public final Map<ResourceLocation, DynamicTexture> loaded = new HashMap<>();
    private int counter;

    public void func_110577_a(ResourceLocation location) { }
    public void func_147645_c(ResourceLocation location) { loaded.remove(location); }

    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        ResourceLocation location = new ResourceLocation("dynamic/" + name + "_" + ++counter);
        loaded.put(location, texture);
        return location;
    }
}
