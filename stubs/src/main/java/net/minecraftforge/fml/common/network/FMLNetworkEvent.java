/* Stand-in for the host: network events; ClientCustomPacketEvent carries a packet from the server. */
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public class FMLNetworkEvent extends Event {
    public static class ClientCustomPacketEvent extends FMLNetworkEvent {
        private final FMLProxyPacket packet;

        public ClientCustomPacketEvent(FMLProxyPacket packet) { this.packet = packet; }

        public FMLProxyPacket getPacket() { return packet; }
    }
}
