/*
 * Carries agent chat traffic over one custom payload channel, with each packet holding a single
 * length-prefixed UTF string of JSON. init registers one shared instance for both network and tick
 * events. open shows AgentChatScreen and sends an "open" action. tick re-registers the channel on
 * every new connection and polls at most every two seconds while the screen is shown. packet
 * caches each protocol-1 reply in state and forwards it to the screen. The static connection,
 * polledAt and state fields are shared by all these paths.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

import org.lwjgl.opengl.Display;

/** Client side of the agent chat channel: sends actions, polls while the chat screen is open and feeds replies to it. */
public final class AgentChatClient {
    private static final String CHANNEL = "FWAgentChat";
    private static boolean initialized;
    /**
     * Last connection seen by tick, compared by identity so that a reconnect is noticed and the
     * channel is registered again.
     */
    private static Object connection;
    private static long polledAt;
    /**
     * Most recent accepted reply. It is replayed into a newly opened screen and cleared whenever
     * the connection is lost or changes, so a screen never shows a reply from an earlier
     * connection.
     */
    private static JsonObject state;

    public static void init() {
        if (initialized) return;
        AgentChatClient c = new AgentChatClient();
        NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(c);
        MinecraftForge.EVENT_BUS.register(c);
        initialized = true;
    }

    /**
     * Does nothing while field_71439_g or func_147114_u() is null. The cached state is handed to
     * the screen before the "open" request goes out, so the screen has content until the fresh
     * reply arrives.
     */
    public static void open() { init(); Minecraft mc = Minecraft.func_71410_x(); if (mc.field_71439_g == null || mc.func_147114_u() == null) return; AgentChatScreen s = new AgentChatScreen(); mc.func_147108_a(s); if (state != null) s.accept(state); send("open", "", "", null, 0L); }

    static void send(String action, String agentId, String text, String requestId, long before) {
        Minecraft mc = Minecraft.func_71410_x(); if (mc.func_147114_u() == null) return;
        try {
            JsonObject msg = new JsonObject(); msg.addProperty("action", action); msg.addProperty("agentId", agentId);
            // text and requestId are left out when null, and before is left out when zero or
            // negative. open and poll pass an empty text, which is still sent.
            if (text != null) msg.addProperty("text", text); if (requestId != null) msg.addProperty("requestId", requestId); if (before > 0) msg.addProperty("before", before);
            // writeUTF prefixes a two-byte length, so JSON longer than 65535 encoded bytes throws
            // and surfaces as IllegalStateException.
            ByteArrayOutputStream b = new ByteArrayOutputStream(); new DataOutputStream(b).writeUTF(FriendsActivity.GSON.toJson(msg));
            mc.func_147114_u().func_147297_a(new CPacketCustomPayload(CHANNEL, new PacketBuffer(Unpooled.wrappedBuffer(b.toByteArray()))));
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    @SubscribeEvent public void tick(TickEvent.ClientTickEvent e) {
        // Losing the player or the connection drops the cached reply, so a later open starts
        // empty.
        if (e.phase != TickEvent.Phase.END) return; Minecraft mc = Minecraft.func_71410_x(); if (mc.field_71439_g == null || mc.func_147114_u() == null) { connection = null; state = null; return; }
        if (connection != mc.func_147114_u()) { connection = mc.func_147114_u(); state = null; mc.func_147114_u().func_147297_a(new CPacketCustomPayload("REGISTER", new PacketBuffer(Unpooled.wrappedBuffer(CHANNEL.getBytes(StandardCharsets.UTF_8))))); }
        // Polls only while the window is active and the screen is not in history mode. polledAt is
        // static, so a poll at 10000 ms blocks the next one until after 12000 ms, even if the
        // screen is reopened.
        if (mc.field_71462_r instanceof AgentChatScreen && Display.isActive()) { AgentChatScreen s = (AgentChatScreen) mc.field_71462_r; if (!s.history() && System.currentTimeMillis() - polledAt > 2000L) { polledAt = System.currentTimeMillis(); send("poll", s.selected(), "", null, 0L); } }
    }

    @SubscribeEvent public void packet(FMLNetworkEvent.ClientCustomPacketEvent e) {
        try {
            // getBytes with an explicit index copies the payload without moving its reader index.
            byte[] b = new byte[e.getPacket().payload().readableBytes()]; e.getPacket().payload().getBytes(e.getPacket().payload().readerIndex(), b);
            JsonObject root = FriendsActivity.GSON.fromJson(new DataInputStream(new ByteArrayInputStream(b)).readUTF(), JsonObject.class);
            // A malformed payload, such as bad JSON, a short buffer or a non-integer protocol,
            // throws and is silently dropped by the outer catch.
            if (root == null || !root.has("protocol") || root.get("protocol").getAsInt() != 1) return; Minecraft mc = Minecraft.func_71410_x();
            // Every accepted reply replaces state. An open chat screen receives it directly;
            // otherwise a new screen is created only when openScreen is true.
            mc.func_152344_a(() -> { state = root; if (mc.field_71462_r instanceof AgentChatScreen) ((AgentChatScreen) mc.field_71462_r).accept(root); else if (root.has("openScreen") && root.get("openScreen").getAsBoolean()) { AgentChatScreen s = new AgentChatScreen(); mc.func_147108_a(s); s.accept(root); } });
        } catch (Exception ignored) {}
    }
}
