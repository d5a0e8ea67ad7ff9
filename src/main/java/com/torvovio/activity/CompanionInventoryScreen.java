/*
 * Shows one companion's held item, weapons, equipment, food, 36-slot inventory and a five-page
 * mineral backpack, using the latest detail JSON sent by the server. accept() replaces that JSON
 * or updates the note line, and the draw method re-reads everything from it each frame. The draw
 * method also computes the scale, offsets and panel-local mouse position. The click handler reuses
 * that mouse position through hit(), so clicks depend on the previous frame's layout. Buttons send
 * channel actions or switch to chat and profile screens.
 */
package com.torvovio.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;

/** Companion view of held items, equipment, inventory and the mineral backpack. */
public final class CompanionInventoryScreen extends GuiScreen {
    private static final int W = 700, H = 430, FG = 0xF4F3E8, MUTED = 0xBEC7CF;
    private final String id;
    private JsonObject data = new JsonObject();
    /**
     * Mouse position in panel-local units from the last frame, plus the zero-based backpack page
     * (0 to 4).
     */
    private int mx, my, page;
    private float scale = 1, left, top;
    private String note = "正在读取伙伴装备与背包…";
    /**
     * Tooltip of the item hovered this frame; it is reset before drawing, and the last hovered
     * cell wins.
     */
    private List<String> tooltip;

    public CompanionInventoryScreen(String agentId) { id = agentId; }
    public String agentId() { return id; }

    private static JsonObject obj(JsonObject root, String name) {
        // Returns an empty object when the key is absent or holds a non-object, so callers can
        // chain lookups without null checks.
        try { JsonObject value = root.getAsJsonObject(name); return value == null ? new JsonObject() : value; }
        catch (Exception ignored) { return new JsonObject(); }
    }
    private static JsonArray arr(JsonObject root, String name) {
        try { JsonArray value = root.getAsJsonArray(name); return value == null ? new JsonArray() : value; }
        catch (Exception ignored) { return new JsonArray(); }
    }
    private static String string(JsonObject root, String name, String fallback) { return CompanionClient.text(root, name, fallback); }
    private static int integer(JsonObject root, String name, int fallback) {
        try { return root.get(name).getAsInt(); } catch (Exception ignored) { return fallback; }
    }

    @Override
    public void func_73866_w_() { field_146289_q = PixelFontRenderer.create(field_146297_k, field_146289_q); }

    public void accept(JsonObject message) {
        // Messages for another companion are ignored, as the server may answer for a previously
        // viewed id.
        if (!id.equals(string(message, "agentId", ""))) return;
        if (string(message, "type", "").equals("notice")) note = string(message, "message", "");
        else {
            // A detail message replaces all data at once, and the note comes from its operation
            // status or a default.
            data = message;
            note = string(obj(data, "operationStatus"), "message", "随身物品为只读预览；矿物背包可打开取物。");
        }
    }

    private void rect(int x, int y, int w, int h, int color) { func_73734_a(x, y, x + w, y + h, color); }
    private void text(String value, int x, int y, int color) { field_146289_q.func_78276_b(value, x, y, color); }
    /**
     * Text over the width is cut to width minus 12 and gets an ellipsis, leaving room for the
     * mark.
     */
    private String fit(String value, int width) { return field_146289_q.func_78256_a(value) <= width ? value : field_146289_q.func_78269_a(value, width - 12) + "…"; }
    private boolean hit(int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private void button(int x, int y, int w, String label, boolean active) {
        rect(x, y, w, 24, active ? (hit(x, y, w, 24) ? 0xFF3B545A : 0xFF273B43) : 0xFF252A30);
        text(label, x + (w - field_146289_q.func_78256_a(label)) / 2, y + 6, active ? FG : 0x7F8993);
    }

    /**
     * Finds the entry whose slot number matches by linear search; the first match wins. A missing
     * slot yields an empty object, which item() draws as a blank cell.
     */
    private JsonObject slot(JsonArray array, int wanted) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (integer(object, "slot", -1) == wanted) return object;
        }
        return new JsonObject();
    }

    private void item(JsonObject item, int x, int y) {
        rect(x, y, 28, 24, 0xFF151C23);
        if (!item.has("id")) return;
        try {
            Item minecraftItem = Item.func_111206_d(string(item, "id", ""));
            // Unknown item ids still leave the background cell drawn.
            if (minecraftItem == null) return;
            // Amount defaults to 1 and meta to 0 when absent.
            ItemStack stack = new ItemStack(minecraftItem, integer(item, "amount", 1), integer(item, "meta", 0));
            RenderHelper.func_74520_c();
            field_146297_k.func_175599_af().func_180450_b(stack, x + 5, y + 3);
            field_146297_k.func_175599_af().func_180453_a(field_146289_q, stack, x + 5, y + 3, null);
            RenderHelper.func_74518_a();
            if (hit(x, y, 28, 24)) {
                tooltip = new ArrayList<>();
                tooltip.add(stack.func_82833_r());
                tooltip.add(string(item, "id", "") + " · " + integer(item, "amount", 1) + "件");
                for (Map.Entry<String, JsonElement> enchant : obj(item, "enchantments").entrySet()) {
                    tooltip.add(enchant.getKey() + " " + enchant.getValue().getAsInt());
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void func_73863_a(int screenX, int screenY, float ticks) {
        // The scale never exceeds 1 and keeps an 8 px margin. For example, a 600 by 400 screen
        // gives min(584/700, 384/430), about 0.834.
        scale = Math.min(1f, Math.min((field_146294_l - 16f) / W, (field_146295_m - 16f) / H));
        left = (field_146294_l - W * scale) / 2f; top = (field_146295_m - H * scale) / 2f;
        mx = (int) ((screenX - left) / scale); my = (int) ((screenY - top) / scale);
        func_146276_q_(); tooltip = null;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left, top, 0); GlStateManager.func_179152_a(scale, scale, 1);
        rect(0, 0, W, H, 0xF2181C22); rect(0, 0, W, 2, 0xFF7AE5E5);
        CompanionAvatar.draw(data, 16, 16, 32);
        text(fit(string(obj(data, "profile"), "displayName", "AI伙伴") + " · 装备与背包", W - 350), 60, 16, FG);
        text(CompanionClient.phase(string(obj(data, "state"), "phase", "offline")), 60, 38, 0xA8E584);
        button(422, 14, 116, "聊天", true); button(550, 14, 64, "配置", true); button(626, 14, 58, "返回", true);
        rect(12, 64, 190, 338, 0xFF20262D); rect(214, 64, 474, 338, 0xFF20262D);
        JsonObject inventory = obj(data, "inventory"), panel = obj(data, "panel");
        text("手持工具 / 物品", 26, 78, MUTED); item(obj(inventory, "hand"), 28, 100);
        text(fit(string(obj(inventory, "hand"), "name", "空手"), 126), 64, 106, FG);
        text("武器", 26, 142, MUTED); JsonArray weapons = arr(inventory, "weapons");
        for (int i = 0; i < Math.min(4, weapons.size()); i++) item(weapons.get(i).getAsJsonObject(), 28 + i * 40, 164);
        text("装备 / 副手", 26, 208, MUTED); JsonArray armor = arr(inventory, "equipment");
        for (int i = 0; i < Math.min(5, armor.size()); i++) item(armor.get(i).getAsJsonObject(), 28 + i * 32, 230);
        text("食物", 26, 272, MUTED); JsonArray foods = arr(inventory, "food");
        for (int i = 0; i < Math.min(8, foods.size()); i++) item(foods.get(i).getAsJsonObject(), 28 + (i % 4) * 40, 294 + i / 4 * 30);
        text("生命 " + integer(panel, "health", 0) + " / 饥饿 " + integer(panel, "food", 0), 26, 366, MUTED);
        text("随身背包 · 只读", 232, 78, MUTED);
        JsonArray playerItems = arr(inventory, "items");
        // Nine columns 46 px apart and rows 28 px apart. Slot 10 lands in column 1, row 1, at
        // (290, 128).
        for (int i = 0; i < 36; i++) item(slot(playerItems, i), 244 + i % 9 * 46, 100 + i / 9 * 28);
        JsonObject backpack = obj(data, "backpack"), operation = obj(data, "operationStatus");
        // The backpack counts as available only when the flag is present and true.
        boolean backpackAvailable = backpack.has("available") && backpack.get("available").getAsBoolean();
        boolean pending = Arrays.asList("pending", "processing").contains(string(operation, "state", ""));
        button(232, 224, 210, "打开BP取出物品", backpackAvailable);
        // Delivery is disabled while a previous operation is pending or processing, or when the
        // backpack is empty.
        button(454, 224, 216, "给予主人 · 家园钻石箱", backpackAvailable && integer(backpack, "totalItems", 0) > 0 && !pending);
        text("矿物背包 /bp · " + integer(backpack, "used", 0) + " / " + integer(backpack, "capacity", 120) + "格 · " + integer(backpack, "totalItems", 0) + "件", 232, 266, MUTED);
        JsonArray backpackItems = arr(backpack, "items");
        // Each page shows 27 slots, so page 2 covers slots 54 to 80. Five pages reach slot 134,
        // beyond the default capacity of 120.
        for (int i = 0; i < 27; i++) item(slot(backpackItems, page * 27 + i), 244 + i % 9 * 46, 288 + i / 9 * 28);
        button(232, 376, 92, "上一页", page > 0); text((page + 1) + " / 5", 436, 382, MUTED);
        button(578, 376, 92, "下一页", page < 4); text(fit(note, 660), 20, 411, MUTED);
        if (tooltip != null) func_146283_a(tooltip, mx, my);
        GlStateManager.func_179121_F();
    }

    @Override
    protected void func_73864_a(int screenX, int screenY, int button) {
        if (button != 0) return;
        if (hit(626, 14, 58, 24)) { AgentChatClient.open(); return; }
        if (hit(550, 14, 64, 24)) { AgentProfileClient.open(id); return; }
        if (hit(422, 14, 116, 24)) { CompanionNavigation.chat(id); return; }
        // Page buttons do not return, so the checks below still run against the same mouse
        // position.
        if (hit(232, 376, 92, 24) && page > 0) page--;
        if (hit(578, 376, 92, 24) && page < 4) page++;
        JsonObject backpack = obj(data, "backpack");
        boolean backpackAvailable = backpack.has("available") && backpack.get("available").getAsBoolean();
        if (hit(232, 224, 210, 24) && backpackAvailable) { CompanionClient.send("open_bp", id); return; }
        // Applies the same availability, empty-backpack and pending checks as the drawn button
        // before sending a delivery request.
        if (hit(454, 224, 216, 24) && backpackAvailable && integer(backpack, "totalItems", 0) > 0
                && !Arrays.asList("pending", "processing").contains(string(obj(data, "operationStatus"), "state", ""))) {
            note = "正在请求家园交付，实际落箱后通知…"; CompanionClient.send("deliver", id);
        }
    }

    /**
     * Escape opens the chat client instead of closing the screen.
     */
    @Override protected void func_73869_a(char character, int key) { if (key == Keyboard.KEY_ESCAPE) AgentChatClient.open(); }
    @Override public boolean func_73868_f() { return false; }
}
