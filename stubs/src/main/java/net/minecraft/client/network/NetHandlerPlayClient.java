/*
 * Stand-in for the host: the connection to the game server. Every sent packet is handed to the
 * launcher's log: "> CHANNEL JSON" for a custom payload framed with writeUTF, "> REGISTER NAME"
 * for a channel registration.
 */
package net.minecraft.client.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Packet;
import net.minecraft.network.play.client.CPacketCustomPayload;

public class NetHandlerPlayClient {
    public void func_147297_a(Packet packet) {
        CPacketCustomPayload payload = (CPacketCustomPayload) packet;
        byte[] bytes = payload.bytes();
        String text;
        try {
            text = payload.channel().equals("REGISTER") ? new String(bytes, StandardCharsets.UTF_8)
                    : new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (IOException malformed) {
            text = "(" + bytes.length + " bytes not framed with writeUTF)";
        }
        Minecraft.func_71410_x().log.accept("> " + payload.channel() + " " + text);
    }

    /** The stand-in's server lists no other players, so no entry is found. */
    public NetworkPlayerInfo func_175102_a(UUID id) { return null; }
    public NetworkPlayerInfo func_175104_a(String name) { return null; }
}
