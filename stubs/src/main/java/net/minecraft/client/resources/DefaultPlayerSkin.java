/* Stand-in for the host: the skin a player without a skin of their own shows. */
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

public class DefaultPlayerSkin {
    public static ResourceLocation func_177334_a(UUID id) {
        return new ResourceLocation("textures/entity/" + ((id.hashCode() & 1) == 0 ? "steve" : "alex") + ".png");
    }
}
