/*
 * Runs a custom payload channel for agent profile screens. It registers a handler once with Forge,
 * announces the channel to the server with a REGISTER packet, and announces it again whenever the
 * connection object changes. open shows an AgentProfileScreen and requests its data, and while
 * such a screen is current a poll goes out at most every 2 seconds. Messages in both directions
 * are JSON framed with writeUTF and readUTF; incoming ones are kept only if protocol is 1.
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

public final class AgentProfileClient {
    private static final String CHANNEL="FWAgentProfile";
    /**
     * Ensures the handler and event subscriptions are registered only once.
     */
    private static boolean initialized;
    /**
     * The connection that last received REGISTER, compared by identity on every tick to detect a
     * new connection.
     */
    private static Object connection;
    /**
     * Time of the last poll in milliseconds; it is static, so it is shared by every profile
     * screen.
     */
    private static long polledAt;

    public static void init(){if(initialized)return;AgentProfileClient client=new AgentProfileClient();NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(client);MinecraftForge.EVENT_BUS.register(client);initialized=true;register();}
    /**
     * Does nothing without a connection; the tick handler sends REGISTER once one exists.
     */
    private static void register(){Minecraft mc=Minecraft.func_71410_x();if(mc.func_147114_u()==null)return;connection=mc.func_147114_u();mc.func_147114_u().func_147297_a(new CPacketCustomPayload("REGISTER",new PacketBuffer(Unpooled.wrappedBuffer(CHANNEL.getBytes(StandardCharsets.UTF_8)))));}

    public static void open(String agentId){
        init();
        // Registers again even when init already did, so the channel is announced before the open
        // request goes out.
        register();
        Minecraft mc=Minecraft.func_71410_x();
        // Without a player, no screen is shown and no request is sent.
        if(mc.field_71439_g==null)return;
        mc.func_147108_a(new AgentProfileScreen(agentId));
        send("open",agentId,null,null);
    }

    static void send(String action,String agentId,String displayName,String personality){
        Minecraft mc=Minecraft.func_71410_x();
        if(mc.func_147114_u()==null)return;
        try{
            JsonObject root=new JsonObject();
            root.addProperty("action",action);
            root.addProperty("agentId",agentId);
            if(displayName!=null)root.addProperty("displayName",displayName);
            if(personality!=null)root.addProperty("personality",personality);
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            // writeUTF adds a two-byte length prefix and throws for strings that encode to more
            // than 65535 bytes, and the catch below drops such a message silently.
            new DataOutputStream(bytes).writeUTF(FriendsActivity.GSON.toJson(root));
            mc.func_147114_u().func_147297_a(new CPacketCustomPayload(CHANNEL,new PacketBuffer(Unpooled.wrappedBuffer(bytes.toByteArray()))));
        }catch(IOException ignored){}
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return;
        Minecraft mc=Minecraft.func_71410_x();
        // Clearing connection makes the next connection compare unequal, so it gets a REGISTER.
        if(mc.func_147114_u()==null){connection=null;return;}
        if(connection!=mc.func_147114_u())register();
        if(mc.field_71462_r instanceof AgentProfileScreen&&System.currentTimeMillis()-polledAt>2000L){
            polledAt=System.currentTimeMillis();
            send("poll",((AgentProfileScreen)mc.field_71462_r).agentId(),null,null);
        }
    }

    @SubscribeEvent
    public void packet(FMLNetworkEvent.ClientCustomPacketEvent event){
        try{
            byte[] bytes=new byte[event.getPacket().payload().readableBytes()];
            // Copying with an explicit index leaves the payload's reader index unchanged.
            event.getPacket().payload().getBytes(event.getPacket().payload().readerIndex(),bytes);
            JsonObject root=FriendsActivity.GSON.fromJson(new DataInputStream(new ByteArrayInputStream(bytes)).readUTF(),JsonObject.class);
            // A protocol value that is not numeric throws, and the outer catch discards the
            // packet.
            if(root==null||!root.has("protocol")||root.get("protocol").getAsInt()!=1)return;
            Minecraft mc=Minecraft.func_71410_x();
            mc.func_152344_a(()->{
                // A reply goes to whichever AgentProfileScreen is current without checking its
                // agentId; with no such screen, only a reply whose openScreen is true opens a new
                // screen for its agentId.
                if(mc.field_71462_r instanceof AgentProfileScreen)((AgentProfileScreen)mc.field_71462_r).accept(root);
                else if(root.has("openScreen")&&root.get("openScreen").getAsBoolean()){
                    AgentProfileScreen screen=new AgentProfileScreen(root.get("agentId").getAsString());
                    mc.func_147108_a(screen);
                    screen.accept(root);
                }
            });
        }catch(Exception ignored){}
    }
}
