/*
 * Client-side mod entry that exchanges JSON strings with a server over the FWActivity custom
 * payload channel, each framed with DataOutputStream.writeUTF. preinit reads the reducedMotion
 * option, registers the toggle key, and subscribes this instance to client ticks and to channel
 * packets. Each tick tracks the current connection and sends a hello request 40 ticks after
 * joining. Key presses open or close ActivityScreen, and opening it also sends an open request.
 * Replies marked protocol 2 are stored in the shared state field and passed to the screen on the
 * main thread.
 */
package com.torvovio.activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

import org.lwjgl.input.Keyboard;

@Mod(modid = "friendsactivity", name = "星河小站 · 活动中心", version = "2.0.0", clientSideOnly = true, acceptableRemoteVersions = "*")
public final class FriendsActivity {
    /**
     * Shared by outgoing CPacketCustomPayload packets and by the event-driven channel that
     * delivers replies to packet.
     */
    static final String CHANNEL = "FWActivity";
    static final Gson GSON = new Gson();
    static Configuration config;
    static KeyBinding lotteryKey;
    static long lastRequest;
    static boolean reducedMotion;
    private Object activeConnection;
    private int connectedTicks;
    /**
     * Holds the latest accepted reply. It is null until one arrives and is reset whenever the
     * player leaves or the connection object changes, so a reply from an earlier session is never
     * kept.
     */
    static JsonObject state;

    @Mod.EventHandler
    public void preinit(FMLPreInitializationEvent event) {
        config = new Configuration(event.getSuggestedConfigurationFile());
        config.load();
        reducedMotion = config.getBoolean("reducedMotion", "ui", false, "Skip the short reward reveal effect");
        // Saving right after the read writes the default entry into the file when it was absent.
        config.save();
        lotteryKey = new KeyBinding("key.friendsactivity.lottery", Keyboard.KEY_F4, "key.categories.friendsactivity");
        ClientRegistry.registerKeyBinding(lotteryKey);
        MinecraftForge.EVENT_BUS.register(this);
        NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(this);
        AgentChatClient.init();
        AgentKeyClient.init();
        AgentProfileClient.init();
        CompanionClient.init();
    }

    /**
     * Builds an object with action, tab, key and count and sends it as one writeUTF string. When
     * func_147114_u returns null nothing is sent and lastRequest stays unchanged. JSON text longer
     * than 65535 encoded bytes makes writeUTF throw, which surfaces as IllegalStateException.
     */
    static void send(String action, String tab, String key, int count) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.func_147114_u() == null) {
            return;
        }
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("action", action);
            payload.addProperty("tab", tab);
            payload.addProperty("key", key);
            payload.addProperty("count", count);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            new DataOutputStream(buffer).writeUTF(GSON.toJson(payload));
            minecraft.func_147114_u().func_147297_a(new CPacketCustomPayload(CHANNEL,
                    new PacketBuffer(Unpooled.wrappedBuffer(buffer.toByteArray()))));
            lastRequest = System.currentTimeMillis();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null || minecraft.func_147114_u() == null) {
            connectedTicks = 0;
            state = null;
            activeConnection = null;
            return;
        }
        // The comparison is by identity: a different connection object starts a new session, so
        // the counter and the stored state restart.
        if (activeConnection != minecraft.func_147114_u()) {
            activeConnection = minecraft.func_147114_u();
            connectedTicks = 0;
            state = null;
        }
        connectedTicks++;
        // Testing for equality rather than >= sends the hello exactly once per connection, 40
        // ticks after the connection was first seen.
        if (connectedTicks == 40) {
            send("hello", "home", "", 1);
        }
        // Drains every queued press. A press closes ActivityScreen if it is showing, opens it only
        // when no other screen is up, and is ignored over any other screen.
        while (lotteryKey.func_151468_f()) {
            if (minecraft.field_71462_r instanceof ActivityScreen) {
                minecraft.func_147108_a(null);
            } else if (minecraft.field_71462_r == null) {
                minecraft.func_147108_a(new ActivityScreen());
                send("open", "home", "", 1);
            }
        }
    }

    @SubscribeEvent
    public void packet(FMLNetworkEvent.ClientCustomPacketEvent event) {
        try {
            // getBytes with an explicit index copies the readable bytes without moving the
            // buffer's reader index.
            byte[] bytes = new byte[event.getPacket().payload().readableBytes()];
            event.getPacket().payload().getBytes(event.getPacket().payload().readerIndex(), bytes);
            JsonObject json = GSON.fromJson(new DataInputStream(new ByteArrayInputStream(bytes)).readUTF(), JsonObject.class);
            // Replies that lack protocol 2 are dropped, and malformed data throws and is discarded
            // by the empty catch below.
            if (json == null || !json.has("protocol") || json.get("protocol").getAsInt() != 2) {
                return;
            }
            Minecraft minecraft = Minecraft.func_71410_x();
            minecraft.func_152344_a(() -> {
                state = json;
                if (minecraft.field_71462_r instanceof ActivityScreen) {
                    ((ActivityScreen) minecraft.field_71462_r).accept(json);
                } else if (json.has("openScreen") && json.get("openScreen").getAsBoolean()) {
                    ActivityScreen screen = new ActivityScreen();
                    minecraft.func_147108_a(screen);
                    screen.accept(json);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
