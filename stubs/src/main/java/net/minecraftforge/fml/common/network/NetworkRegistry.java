/* Stand-in for the host: the custom payload channels, each with its own event bus. */
package net.minecraftforge.fml.common.network;

import java.util.HashMap;
import java.util.Map;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, FMLEventChannel> channels = new HashMap<>();

    public FMLEventChannel newEventDrivenChannel(String name) {
        FMLEventChannel channel = new FMLEventChannel();
        channels.put(name, channel);
        return channel;
    }

    /** The channel of that name, or null when none was made. */
    public FMLEventChannel channel(String name) { return channels.get(name); }
}
