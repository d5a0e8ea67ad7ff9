/* Stand-in for the host: a custom payload packet on a named channel. */
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class CPacketCustomPayload implements Packet {
    private final String channel;
    private final PacketBuffer data;

    /**
     * Unlike the game's constructor, this accepts payloads over 32767 bytes.
     */
    public CPacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    public String channel() { return channel; }

    public byte[] bytes() {
        byte[] bytes = new byte[data.buffer.readableBytes()];
        data.buffer.getBytes(data.buffer.readerIndex(), bytes);
        return bytes;
    }
}
