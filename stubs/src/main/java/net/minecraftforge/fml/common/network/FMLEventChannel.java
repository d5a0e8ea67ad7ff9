/* Stand-in for the host: a custom payload channel; a packet on it reaches only its own handlers. */
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class FMLEventChannel {
    public final EventBus bus = new EventBus();

    public void register(Object handler) { bus.register(handler); }
}
