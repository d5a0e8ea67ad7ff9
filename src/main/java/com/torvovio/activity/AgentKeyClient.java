/*
 * Drives the agent key configuration screen over its own custom payload channel, using the same
 * length-prefixed JSON framing as the chat channel. open shows an AgentKeyScreen in a loading
 * state and asks the server for the agent's configuration. tick re-registers the channel whenever
 * the connection changes. packet applies protocol-1 replies by closing, updating or replacing the
 * key screen. Unlike the chat client, no reply is cached between screens.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

/** Client side of the agent key configuration channel. */
public final class AgentKeyClient {
    private static final String CHANNEL = "FWAgentKeys";

    private static boolean installed;
    /**
     * Compared by identity so that REGISTER is sent once per new connection.
     */
    private static Object connection;

    public static void init() {
        if (installed) return;
        AgentKeyClient client = new AgentKeyClient();
        NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(client);
        MinecraftForge.EVENT_BUS.register(client);
        installed = true;
    }

    static void send(JsonObject message) {
        Minecraft minecraft = Minecraft.func_71410_x();
        // Returns without sending when func_147114_u() is null, which leaves a loading screen
        // showing its loading message.
        if (minecraft.func_147114_u() == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(FriendsActivity.GSON.toJson(message));
            minecraft.func_147114_u().func_147297_a(new CPacketCustomPayload(CHANNEL, new PacketBuffer(Unpooled.wrappedBuffer(bytes.toByteArray()))));
        } catch (Exception ignored) {
            // Any failure, such as JSON beyond the 65535-byte writeUTF limit, is reported with
            // this fixed message instead of the original cause.
            throw new IllegalStateException("配置连接暂不可用");
        }
    }

    /** Shows a loading key screen for the agent and asks the server for its configuration. */
    public static void open(String agentId, String flow, String role) {
        // init runs first so that the reply handler is registered before the request goes out.
        init();
        JsonObject status = new JsonObject();
        status.addProperty("agentId", agentId);
        status.addProperty("flow", flow);
        status.addProperty("role", role);
        status.addProperty("message", "正在读取此伙伴的密钥配置…");
        // The screen is built before action is added to status and is shown before sending, so it
        // appears even when send returns without sending.
        Minecraft.func_71410_x().func_147108_a(new AgentKeyScreen(status));
        status.addProperty("action", "open");
        send(status);
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null || minecraft.func_147114_u() == null) {
            connection = null;
            return;
        }
        // Only the connection is tracked here; there is no cached reply to clear.
        if (connection != minecraft.func_147114_u()) {
            connection = minecraft.func_147114_u();
            minecraft.func_147114_u().func_147297_a(new CPacketCustomPayload("REGISTER", new PacketBuffer(Unpooled.wrappedBuffer(CHANNEL.getBytes(StandardCharsets.UTF_8)))));
        }
    }

    @SubscribeEvent
    public void packet(FMLNetworkEvent.ClientCustomPacketEvent event) {
        try {
            byte[] bytes = new byte[event.getPacket().payload().readableBytes()];
            // Copies the payload without moving its reader index.
            event.getPacket().payload().getBytes(event.getPacket().payload().readerIndex(), bytes);
            JsonObject message = FriendsActivity.GSON.fromJson(new DataInputStream(new ByteArrayInputStream(bytes)).readUTF(), JsonObject.class);
            // Anything other than protocol 1 is ignored, and malformed payloads throw into the
            // outer catch and are dropped.
            if (message == null || !message.has("protocol") || message.get("protocol").getAsInt() != 1) return;
            Minecraft minecraft = Minecraft.func_71410_x();
            minecraft.func_152344_a(() -> {
                // A close message only closes a key screen; any other screen stays open.
                if (message.has("closed") && message.get("closed").getAsBoolean()) {
                    if (minecraft.field_71462_r instanceof AgentKeyScreen) minecraft.func_147108_a(null);
                    return;
                }
                // A reply that matches the open key screen updates it in place. Any other reply,
                // including one that arrives while a different screen is open, replaces the
                // current screen with a new AgentKeyScreen.
                if (minecraft.field_71462_r instanceof AgentKeyScreen && ((AgentKeyScreen) minecraft.field_71462_r).matches(message)) {
                    ((AgentKeyScreen) minecraft.field_71462_r).accept(message);
                } else {
                    minecraft.func_147108_a(new AgentKeyScreen(message));
                }
            });
        } catch (Exception ignored) {}
    }
}
