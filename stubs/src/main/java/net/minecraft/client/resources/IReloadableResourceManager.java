/* Stand-in for the host: the game's resources, which tell their listeners when they reload. */
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;

public class IReloadableResourceManager implements IResourceManager {
    private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

    public void func_110542_a(IResourceManagerReloadListener listener) {
        listeners.add(listener);
        listener.func_110549_a(this);
    }
}
