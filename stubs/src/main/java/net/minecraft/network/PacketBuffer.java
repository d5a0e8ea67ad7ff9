/* Stand-in for the host: a packet's data, over a Netty buffer. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class PacketBuffer {
    public final ByteBuf buffer;

    public PacketBuffer(ByteBuf buffer) { this.buffer = buffer; }
}
