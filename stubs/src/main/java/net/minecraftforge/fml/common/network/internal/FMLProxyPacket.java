/* Stand-in for the host: a custom payload packet as the server sent it. */
package net.minecraftforge.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

public class FMLProxyPacket {
    private final ByteBuf payload;

    public FMLProxyPacket(ByteBuf payload) { this.payload = payload; }

    public ByteBuf payload() { return payload; }
}
