/* Stand-in for the host: told when the game reloads its resources. */
package net.minecraft.client.resources;

public interface IResourceManagerReloadListener {
    void func_110549_a(IResourceManager resources);
}
