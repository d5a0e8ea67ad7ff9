/*
 * Runs the client end of a custom plugin channel that asks the server for a companion roster and
 * per-companion details, then shows them. init() registers one instance on the channel and the
 * event bus, and the tick handler polls every two seconds while a companion screen is open. The
 * packet handler stores roster replies in shared static state and forwards other replies to the
 * open inventory screen. rail() and clickRail() share row geometry through the rails map, so a
 * click only resolves after a draw has recorded bounds. Draw and click hooks add the rail to the
 * activity home screen when that screen does not draw it itself.
 */
package com.torvovio.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.client.CPacketCustomPayload;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;

import org.lwjgl.input.Mouse;

/**
 * Client side of the companion channel: polls the roster and companion details,
 * and draws the companion rail on the activity home screen.
 */
public final class CompanionClient {
    private static final String CHANNEL = "FWCompanions";
    private static boolean installed;
    private static boolean nativeHome;
    /**
     * Handler that REGISTER was last sent on; comparing it each tick detects a new connection.
     */
    private static Object connection;
    /**
     * Wall-clock millis of the last poll, shared by both polling branches so they obey one
     * two-second interval.
     */
    private static long polled;
    private static JsonArray roster = new JsonArray();
    /**
     * Last drawn rail bounds per screen (left, top, width, height). Weak keys let closed screens
     * drop out without explicit cleanup.
     */
    private static final Map<Object, int[]> rails = new WeakHashMap<>();

    public static void init() {
        // Guard makes repeated calls from send() and details() cheap and prevents registering the
        // handler twice.
        if (installed) return;
        installed = true;
        CompanionClient client = new CompanionClient();
        NetworkRegistry.INSTANCE.newEventDrivenChannel(CHANNEL).register(client);
        MinecraftForge.EVENT_BUS.register(client);
        // If ActivityScreen already references this class, it draws the rail itself.
        try (InputStream bytecode = ActivityScreen.class.getResourceAsStream("ActivityScreen.class")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = bytecode.read(buffer)) >= 0; ) output.write(buffer, 0, read);
            // ISO-8859-1 maps every byte to exactly one char, so a plain substring search works on
            // arbitrary binary content without decoding errors.
            nativeHome = new String(output.toByteArray(), "ISO-8859-1").contains("CompanionClient");
        } catch (Exception ignored) {}
        register();
    }

    private static void register() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null) return;
        connection = mc.func_147114_u();
        // REGISTER carries the channel name as payload, telling the server this client accepts
        // FWCompanions packets.
        mc.func_147114_u().func_147297_a(new CPacketCustomPayload("REGISTER",
                new PacketBuffer(Unpooled.wrappedBuffer(CHANNEL.getBytes(StandardCharsets.UTF_8)))));
    }

    public static void send(String action, String id) {
        // Calling init() here lets any caller send without separate setup.
        init();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147114_u() == null) return;
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("action", action);
            payload.addProperty("agentId", id);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF adds a two-byte length prefix. Payloads over 65535 encoded bytes throw an
            // IOException, and that message is silently dropped.
            new DataOutputStream(bytes).writeUTF(FriendsActivity.GSON.toJson(payload));
            mc.func_147114_u().func_147297_a(new CPacketCustomPayload(CHANNEL,
                    new PacketBuffer(Unpooled.wrappedBuffer(bytes.toByteArray()))));
        } catch (IOException ignored) {}
    }

    public static void details(String id) {
        init();
        // The screen opens before the request goes out so the reply finds it as the current
        // screen, since detail replies are only delivered to an open CompanionInventoryScreen.
        Minecraft.func_71410_x().func_147108_a(new CompanionInventoryScreen(id));
        send("details", id);
    }

    /**
     * Cycles through roster ids: with ids a, b, c and current c, index 2 gives (2 + 1) % 3 = 0,
     * returning a. An unknown id yields the first entry, and an empty roster returns current
     * unchanged.
     */
    static String next(String current) {
        if (roster.size() == 0) return current;
        for (int i = 0; i < roster.size(); i++) {
            if (current.equals(text(roster.get(i).getAsJsonObject(), "id", ""))) {
                return text(roster.get((i + 1) % roster.size()).getAsJsonObject(), "id", current);
            }
        }
        return text(roster.get(0).getAsJsonObject(), "id", current);
    }

    static String text(JsonObject object, String name, String fallback) {
        // Any failure falls back: missing key, JSON null, or a non-primitive value.
        try { return object.get(name).getAsString(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Maps a server state string to a display label. Paused and stopped share one label, as do
     * blocked and error, and any unrecognised state gets the final default.
     */
    static String phase(String state) {
        return state.equals("working") ? "工作中" : state.equals("processing") ? "执行物品任务"
                : state.equals("recovering") ? "换矿区中" : state.equals("paused") || state.equals("stopped") ? "待命"
                : state.equals("blocked") || state.equals("error") ? "遇到问题" : state.equals("resting") ? "准备续采"
                : state.equals("offline") ? "离线" : "在线";
    }

    public static void rail(Object screen, FontRenderer font, int left, int top, int width, int height) {
        Gui.func_73734_a(left, top, left + width, top + height, 0xFF20262D);
        font.func_78276_b("我的AI伙伴", left + 12, top + 12, 0x7AE5E5);
        // Bounds are recorded before the empty check, so clicks on an empty rail still find bounds
        // but match no row.
        rails.put(screen, new int[] { left, top, width, height });
        if (roster.size() == 0) {
            font.func_78276_b("正在同步伙伴列表…", left + 12, top + 42, 0xBEC7CF);
            return;
        }
        for (int i = 0; i < Math.min(5, roster.size()); i++) {
            JsonObject agent = roster.get(i).getAsJsonObject();
            // Rows are 42 px tall on a 48 px pitch starting 38 px below the top. Row 2 spans
            // top+134 to top+176, and clickRail uses the same numbers.
            int rowTop = top + 38 + i * 48;
            Gui.func_73734_a(left + 8, rowTop, left + width - 8, rowTop + 42, 0xFF2B3540);
            String name = text(agent, "name", "伙伴");
            CompanionAvatar.draw(agent, left + 14, rowTop + 7, 28);
            // Names are trimmed to width minus 62, leaving room for the avatar and margins.
            font.func_78276_b(font.func_78269_a(name, width - 62), left + 50, rowTop + 7, 0xF4F3E8);
            font.func_78276_b(phase(text(agent, "phase", "offline")), left + 50, rowTop + 23, 0xA8E584);
        }
    }

    public static boolean clickRail(Object screen, int x, int y) {
        int[] bounds = rails.get(screen);
        if (bounds == null) return false;
        for (int i = 0; i < Math.min(5, roster.size()); i++) {
            if (x >= bounds[0] + 8 && x < bounds[0] + bounds[2] - 8 && y < bounds[1] + bounds[3]
                    && y >= bounds[1] + 38 + i * 48 && y < bounds[1] + 80 + i * 48) {
                details(text(roster.get(i).getAsJsonObject(), "id", ""));
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Clearing the connection on disconnect makes the next connection differ, so REGISTER is
        // resent.
        if (mc.func_147114_u() == null) { connection = null; return; }
        if (connection != mc.func_147114_u()) register();
        // Polls at most every 2000 ms, and only while the home or inventory screen is open.
        if (System.currentTimeMillis() - polled < 2_000) return;
        if (mc.field_71462_r instanceof ActivityScreen) {
            polled = System.currentTimeMillis();
            send("roster", "");
        } else if (mc.field_71462_r instanceof CompanionInventoryScreen) {
            polled = System.currentTimeMillis();
            send("details", ((CompanionInventoryScreen) mc.field_71462_r).agentId());
        }
    }

    @SubscribeEvent
    public void packet(FMLNetworkEvent.ClientCustomPacketEvent event) {
        try {
            byte[] data = new byte[event.getPacket().payload().readableBytes()];
            // getBytes with an explicit index copies without advancing the buffer's reader index.
            event.getPacket().payload().getBytes(event.getPacket().payload().readerIndex(), data);
            JsonObject json = FriendsActivity.GSON.fromJson(new DataInputStream(
                    new ByteArrayInputStream(data)).readUTF(), JsonObject.class);
            // Messages without a protocol field are ignored.
            if (json == null || !json.has("protocol")) return;
            Minecraft mc = Minecraft.func_71410_x();
            // The update is scheduled through Minecraft rather than applied in the packet handler,
            // so roster and screen state change on the client thread.
            mc.func_152344_a(() -> {
                if (text(json, "type", "").equals("roster")) roster = json.getAsJsonArray("agents");
                else if (mc.field_71462_r instanceof CompanionInventoryScreen) {
                    ((CompanionInventoryScreen) mc.field_71462_r).accept(json);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Reads a field declared directly on the runtime class, so inherited fields throw and end the
     * caller's try block.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SubscribeEvent
    public void draw(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (nativeHome || !(event.getGui() instanceof ActivityScreen)) return;
        GuiScreen screen = event.getGui();
        try {
            if (!field(screen, "tab").equals("home")) return;
            float scale = ((Number) field(screen, "scale")).floatValue();
            float left = ((Number) field(screen, "offsetX")).floatValue();
            float top = ((Number) field(screen, "offsetY")).floatValue();
            int panelW = ((Number) field(screen, "panelWidth")).intValue();
            ScaledResolution res = new ScaledResolution(Minecraft.func_71410_x());
            // Width left beside the panel in panel units. For example, scaled width 480, left 40,
            // scale 1 and panelWidth 300 give 440 - 300 - 16 = 124, which is below 130, so the
            // compact header is drawn.
            int availableW = (int) ((res.func_78326_a() - left) / scale) - panelW - 16;
            Field fontField = GuiScreen.class.getDeclaredField("field_146289_q");
            fontField.setAccessible(true);
            FontRenderer font = (FontRenderer) fontField.get(screen);
            GlStateManager.func_179094_E();
            // Drawing happens in the panel's translated and scaled space, matching the coordinates
            // the click handler computes.
            GlStateManager.func_179109_b(left, top, 0);
            GlStateManager.func_179152_a(scale, scale, 1);
            if (availableW >= 130) rail(screen, font, panelW + 8, 62, Math.min(176, availableW), 300);
            else {
                int x = panelW - 190;
                Gui.func_73734_a(x, 13, panelW - 54, 37, 0xFF21454B);
                font.func_78276_b("我的AI伙伴", x + 11, 20, 0x7AE5E5);
                // Compact bounds place row 0 at y 13 to 40 and x panelW-190 to panelW-56, covering
                // the drawn header; the height keeps rows 1 to 4 out. Clicking it opens the first
                // roster companion.
                rails.put(screen, new int[] { panelW - 198, -25, 150, 65 });
            }
            GlStateManager.func_179121_F();
        } catch (Exception ignored) {}
    }

    /**
     * Highest priority lets this handler see and cancel the click before the screen handles it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void click(GuiScreenEvent.MouseInputEvent.Pre event) {
        if (nativeHome || !(event.getGui() instanceof ActivityScreen)
                || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()) return;
        try {
            GuiScreen screen = event.getGui();
            // Bounds drawn on the home tab stay recorded after a switch, so other tabs skip them.
            if (!field(screen, "tab").equals("home")) return;
            Minecraft mc = Minecraft.func_71410_x();
            ScaledResolution res = new ScaledResolution(mc);
            float scale = ((Number) field(screen, "scale")).floatValue();
            // Converts raw mouse pixels to scaled GUI units, then to panel-local units by removing
            // the offset and dividing by scale.
            int x = (int) ((Mouse.getEventX() * res.func_78326_a() / (double) mc.field_71443_c
                    - ((Number) field(screen, "offsetX")).floatValue()) / scale);
            // Raw mouse Y counts from the bottom, so it is flipped against the scaled height.
            int y = (int) ((res.func_78328_b() - Mouse.getEventY() * res.func_78328_b() / (double) mc.field_71440_d - 1
                    - ((Number) field(screen, "offsetY")).floatValue()) / scale);
            // Cancelling stops the activity screen from also handling a click that opened a
            // companion.
            if (clickRail(screen, x, y)) event.setCanceled(true);
        } catch (Exception ignored) {}
    }
}
