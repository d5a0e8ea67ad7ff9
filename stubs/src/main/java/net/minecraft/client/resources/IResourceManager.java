/* Stand-in for the host: the game's resources. */
package net.minecraft.client.resources;

public interface IResourceManager {
}
