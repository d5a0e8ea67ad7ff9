/* Stand-in for the host: an entry of the player list, with its skin. */
package net.minecraft.client.network;

import net.minecraft.util.ResourceLocation;

public class NetworkPlayerInfo {
    private ResourceLocation skin;

    public ResourceLocation func_178837_g() { return skin; }
}
