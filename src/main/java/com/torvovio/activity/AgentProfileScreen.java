/*
 * Renders a fixed 620x390 companion settings panel, shrunk to fit small windows, where the player
 * names one agent, picks one of five personalities and watches live health, food, tool, inventory
 * and work-phase data. Server snapshots arrive through accept, which ignores other agents and
 * stores the whole state plus its panel object. It copies name and personality into the inputs
 * only on the first snapshot or a save confirmation. The draw pass reads those objects every
 * frame, and clicks and keys are mapped back into panel coordinates and sent as save, return,
 * close or navigation requests.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

public final class AgentProfileScreen extends GuiScreen {
    private static final int W = 620;
    private static final int H = 390;
    private static final int FG = 0xF4F3E8;
    private static final int MUTED = 0xBEC7CF;
    private static final int ACCENT = 0x7AE5E5;
    private static final int GREEN = 0xA8E584;
    private static final int GOLD = 0xFFD886;
    /**
     * IDS, LABELS, DESCRIPTIONS and EXAMPLES are parallel arrays indexed by selected, and IDS
     * holds the keys sent on save and matched in accept, so all four must keep the same order and
     * length five, which the button loops also hardcode.
     */
    private static final String[] IDS = {
            "honest", "diligent", "lively", "lazy", "cute"
    };
    private static final String[] LABELS = {
            "老实", "勤奋", "活跃", "慵懒", "可爱"
    };
    private static final String[] DESCRIPTIONS = {
            "朴实直白，先说事实和问题。",
            "认真积极，关注进度和下一步。",
            "轻快热情，聊天更有活力。",
            "慢悠悠、随和放松的说话方式。",
            "亲近柔和，带一点可爱语气。"
    };
    private static final String[] EXAMPLES = {
            "主人，这是这段时间的工作记录。",
            "主人，工作记录整理好了。",
            "主人，来看看这次的新进展！",
            "唔，主人，记录在这里。",
            "主人呀，工作记录整理好啦。"
    };

    private final String id;
    private JsonObject state = new JsonObject();
    private JsonObject panel = new JsonObject();
    private GuiTextField name;
    /**
     * Starts at 1, the same entry accept falls back to when the profile names no personality.
     */
    private int selected = 1;
    /**
     * Mouse position in unscaled panel coordinates, refreshed by each draw pass and read by hit,
     * so clicks are tested against the last drawn layout.
     */
    private int mx;
    private int my;
    private float scale = 1.0F;
    private float left;
    private float top;
    /**
     * received turns true on the first matching snapshot and gates saving; waiting is set by save
     * and cleared by any snapshot carrying a message or by the ten-second timeout, with submitted
     * as its start in milliseconds.
     */
    private boolean received;
    private boolean waiting;
    private long submitted;

    private String note = "正在读取配置与实时状态…";

    public AgentProfileScreen(String id) {
        this.id = id;
    }

    public String agentId() {
        return id;
    }

    /**
     * These readers turn a missing key, JSON null or wrong type into the fallback by catching the
     * exception, so callers never test presence; boolOf falls back to false and objectOf to a
     * fresh empty object.
     */
    private static String stringOf(JsonObject json, String key, String fallback) {
        try {
            return json.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double doubleOf(JsonObject json, String key, double fallback) {
        try {
            return json.get(key).getAsDouble();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean boolOf(JsonObject json, String key) {
        try {
            return json.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static JsonObject objectOf(JsonObject json, String key) {
        try {
            JsonObject value = json.getAsJsonObject(key);
            return value == null ? new JsonObject() : value;
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    /**
     * Runs again on every resize, so the field is rebuilt at its fixed spot with the old text
     * carried over; the font is swapped first so the new field uses it.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        field_146289_q = PixelFontRenderer.create(field_146297_k, field_146289_q);
        String old = name == null ? "" : name.func_146179_b();
        name = new GuiTextField(1, field_146289_q, 28, 104, 196, 24);
        name.func_146203_f(16);
        name.func_146180_a(old);
        name.func_146195_b(true);
    }

    public void accept(JsonObject next) {
        // Snapshots for other agents are dropped, and one without agentId reads as an empty id.
        if (!id.equals(stringOf(next, "agentId", ""))) {
            return;
        }
        state = next;
        panel = objectOf(next, "panel");
        JsonObject profile = objectOf(next, "profile");
        // Later status pushes skip this block, so unsaved edits survive. An unknown personality
        // gives indexOf -1, clamped to entry 0.
        if (!received || boolOf(next, "saved")) {
            if (name != null) {
                name.func_146180_a(stringOf(profile, "displayName", ""));
            }
            selected = Math.max(0, Arrays.asList(IDS).indexOf(stringOf(profile, "personality", "diligent")));
            received = true;
        }
        // A top-level message wins over the return-status message; any message ends waiting. With
        // no message and no pending save, the loading note is replaced by a hint once.
        String message = stringOf(next, "message", "");
        JsonObject status = objectOf(next, "returnStatus");
        if (message.isEmpty() && status.has("message")) {
            message = stringOf(status, "message", "");
        }
        if (!message.isEmpty()) {
            note = message;
            waiting = false;
        } else if (!waiting && note.startsWith("正在读取")) {
            note = "名称与性格只向你绑定的伙伴保存。";
        }
    }

    private void rect(int x, int y, int width, int height, int color) {
        func_73734_a(x, y, x + width, y + height, color);
    }

    private void text(String value, int x, int y, int color) {
        field_146289_q.func_78276_b(value, x, y, color);
    }

    /**
     * When too wide, the text is cut 12 px short of the limit to leave room for the ellipsis; a
     * limit under 12 cuts it to empty.
     */
    private String fit(String value, int limitPx) {
        return field_146289_q.func_78256_a(value) <= limitPx
                ? value
                : field_146289_q.func_78269_a(value, Math.max(0, limitPx - 12)) + "…";
    }

    private boolean hit(int x, int y, int width, int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private void button(int x, int y, int width, String label, boolean enabled) {
        rect(x, y, width, 26, !enabled ? 0xFF252A30 : hit(x, y, width, 26) ? 0xFF3B545A : 0xFF273B43);
        rect(x, y, width, 1, enabled ? 0xFF627983 : 0xFF3B4249);
        text(label, x + (width - field_146289_q.func_78256_a(label)) / 2, y + 7,
                enabled ? FG : 0x7F8993);
    }

    /**
     * The track is always drawn, the fill only for a known value and positive max, clamped to the
     * width: 15 of 20 over 84 px gives 63 px. Alpha bits are forced on because the palette
     * constants carry none.
     */
    private void bar(int x, int y, int width, double value, double max, int color) {
        rect(x, y, width, 4, 0xFF39414A);
        if (value >= 0 && max > 0) {
            rect(x, y, (int) Math.round(width * Math.max(0, Math.min(1, value / max))), 4, 0xFF000000 | color);
        }
    }

    /**
     * Negative values are the unknown marker used throughout; whole numbers print bare and others
     * with one decimal, so 20.0 prints 20 and 18.25 prints 18.3.
     */
    private String number(double value) {
        if (value < 0) return "未知";
        return value == Math.floor(value) ? String.valueOf((int) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private void metric(int x, String label, String current, String maximum, int color) {
        rect(x, 76, 104, 68, 0xFF272F38);
        text(label, x + 10, 86, MUTED);
        // A missing current value reads -1 and shows unknown with an empty bar, while a missing
        // maximum defaults to 20.
        double value = doubleOf(panel, current, -1);
        double max = doubleOf(panel, maximum, 20);
        text(number(value) + " / " + number(max), x + 10, 106, FG);
        bar(x + 10, 130, 84, value, max, color);
    }

    /**
     * Offline overrides every phase, and an empty or unrecognised phase while online falls through
     * to standby.
     */
    private String phase() {
        String value = stringOf(panel, "phase", "");
        if (!boolOf(panel, "online")) return "离线 · 展示最后观测";
        if (value.equals("working")) return "工作中";
        if (value.equals("recovering")) return "正在换矿区";
        if (value.equals("resting")) return "准备续采";
        if (value.equals("blocked") || value.equals("error")) return "工作遇阻";
        if (value.equals("paused") || value.equals("stopped")) return "已暂停";
        return "在线待命";
    }

    private void slots(int x, String title, double free, double total) {
        rect(x, 266, 156, 76, 0xFF272F38);
        text(title, x + 12, 278, MUTED);
        text("空格 " + number(free) + " / " + number(total), x + 12, 299, FG);
        // Fewer than four free slots turns the bar gold; unknown (-1) stays green.
        bar(x + 12, 326, 132, free, total, free >= 0 && free < 4 ? GOLD : GREEN);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The scale keeps an 8 px margin per side and never enlarges: a 476-pixel-wide screen
        // gives 460/620, about 0.742, if height allows. The mouse is mapped back by the inverse
        // transform.
        scale = Math.min(1, Math.min((field_146294_l - 16) / (float) W, (field_146295_m - 16) / (float) H));
        left = (field_146294_l - W * scale) / 2;
        top = (field_146295_m - H * scale) / 2;
        mx = (int) ((mouseX - left) / scale);
        my = (int) ((mouseY - top) / scale);
        func_146276_q_();
        // This push is balanced by the pop at the end; everything between draws in panel
        // coordinates.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left, top, 0);
        GlStateManager.func_179152_a(scale, scale, 1);
        rect(0, 0, W, H, 0xF2181C22);
        rect(0, 0, W, 2, 0xFF7AE5E5);

        CompanionAvatar.draw(state, 16, 16, 32);
        text("§l伙伴配置与状态", 60, 16, FG);
        text("名称 · 性格 · 实时工作状态", 60, 36, MUTED);
        button(248, 14, 120, "装备与背包", true);
        // Same enable test as the click handler: online and no return already pending.
        button(380, 14, 154, "TP到主人身边", boolOf(panel, "online")
                && !"pending".equals(stringOf(objectOf(state, "returnStatus"), "state", "")));
        button(552, 14, 52, "返回", true);

        rect(12, 62, 228, 312, 0xFF20262D);
        rect(252, 62, 356, 312, 0xFF20262D);
        text("伙伴名称", 28, 83, MUTED);
        name.func_146194_f();
        text("1\u201316 字", 28, 135, MUTED);
        text("性格", 28, 156, MUTED);
        // Three columns per row, so index 4 lands at column 1, row 1, at (96, 210); the click
        // handler repeats this formula.
        for (int i = 0; i < 5; i++) {
            int x = 28 + i % 3 * 68;
            int y = 176 + i / 3 * 34;
            boolean active = i == selected;
            rect(x, y, 60, 26, active ? 0xFF214F52 : hit(x, y, 60, 26) ? 0xFF3B4852 : 0xFF2C3540);
            if (active) {
                rect(x, y, 60, 1, 0xFF7AE5E5);
                rect(x, y + 25, 60, 1, 0xFF7AE5E5);
            }
            text(active ? "[" + LABELS[i] + "]" : LABELS[i], x + 7, y + 7,
                    active ? ACCENT : FG);
        }
        text(fit(DESCRIPTIONS[selected], 196), 28, 249, MUTED);
        text("汇报语气预览", 28, 273, MUTED);
        text(fit(EXAMPLES[selected], 196), 28, 291, ACCENT);
        // Disabled before the first snapshot and while a save is pending.
        button(28, 330, 196,
                waiting ? "正在保存…" : "hire".equals(stringOf(state, "flow", "")) ? "保存并创建伙伴" : "保存设置",
                received && !waiting);
        text(fit(note, 578), 22, 365, MUTED);

        metric(264, "生命", "health", "maxHealth", GREEN);
        metric(376, "饥饿度", "food", "maxFood", GOLD);
        metric(488, "体力·饱和度", "stamina", "maxStamina", ACCENT);
        rect(264, 156, 328, 100, 0xFF272F38);
        text("采矿工具", 276, 168, MUTED);
        JsonObject tool = objectOf(panel, "tool");
        text(stringOf(tool, "name", received ? "暂无可确认的矿镐" : "读取中…"), 276, 188, FG);
        double remaining = doubleOf(tool, "remaining", -1);
        double max = doubleOf(tool, "maxDurability", -1);
        // Under a quarter of the max turns gold, e.g. 40 of 200 since 200 * 0.25 is 50.
        text("剩余耐久 " + number(remaining) + " / " + number(max), 276, 207,
                remaining >= 0 && remaining < max * 0.25 ? GOLD : GREEN);
        bar(276, 225, 304, remaining, max, GREEN);
        JsonObject enchantments = objectOf(tool, "enchantments");
        List<String> parts = new ArrayList<>();
        // Only these four keys are listed, in this fixed order with their levels; other entries
        // are ignored.
        for (String part : new String[]{"DIG_SPEED", "LOOT_BONUS_BLOCKS", "DURABILITY", "MENDING"}) {
            if (enchantments.has(part)) {
                parts.add((part.equals("DIG_SPEED") ? "效率" : part.equals("LOOT_BONUS_BLOCKS") ? "时运"
                        : part.equals("DURABILITY") ? "耐久" : "经验修补") + enchantments.get(part).getAsInt());
            }
        }
        text(fit(String.join(" · ", parts), 304), 276, 239, MUTED);

        slots(264, "随身背包", doubleOf(panel, "inventoryFreeSlots", -1),
                doubleOf(panel, "inventoryCapacitySlots", 36));
        JsonObject backpack = objectOf(panel, "backpack");
        slots(436, "矿物背包 /bp", doubleOf(backpack, "freeSlots", -1),
                doubleOf(backpack, "capacitySlots", -1));
        // Read as epoch milliseconds; zero or missing shows a waiting text, and a timestamp ahead
        // of the local clock clamps to 0 seconds.
        long observed = (long) doubleOf(panel, "observedAt", 0);
        String age = observed <= 0 ? "等待状态"
                : Math.max(0, (System.currentTimeMillis() - observed) / 1000) + " 秒前更新";
        text(fit(phase() + " · Y=" + number(doubleOf(panel, "y", -1)) + " · " + age, 328),
                264, 352, boolOf(panel, "online") ? GREEN : MUTED);

        // A save that has not been confirmed within 10 seconds is released for retry
        if (waiting && System.currentTimeMillis() - submitted > 10_000) {
            waiting = false;
            note = "保存尚未确认，输入已保留，可重试。";
        }
        GlStateManager.func_179121_F();
    }

    /**
     * The guards matter because Enter reaches here without the disabled button. An empty trimmed
     * name only sets a prompt, and the request carries the selected personality key.
     */
    private void save() {
        if (waiting || !received) return;
        String value = name.func_146179_b().trim();
        if (value.isEmpty()) {
            note = "请先填写伙伴名称。";
            return;
        }
        waiting = true;
        submitted = System.currentTimeMillis();
        note = "正在保存伙伴设置…";
        AgentProfileClient.send("save", id, value, IDS[selected]);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Navigation and the return request are checked before the waiting guard, so they still
        // work during a pending save; personality and save clicks do not.
        if (button != 0) return;
        if (hit(552, 14, 52, 26)) {
            AgentChatClient.open();
            return;
        }
        if (hit(248, 14, 120, 26)) {
            CompanionClient.details(id);
            return;
        }
        if (hit(380, 14, 154, 26) && boolOf(panel, "online")
                && !"pending".equals(stringOf(objectOf(state, "returnStatus"), "state", ""))) {
            AgentProfileClient.send("return", id, null, null);
            note = "正在请求TP，等待到达确认…";
            return;
        }
        if (waiting) return;
        for (int i = 0; i < 5; i++) {
            if (hit(28 + i % 3 * 68, 176 + i / 3 * 34, 60, 26)) {
                selected = i;
                return;
            }
        }
        if (hit(28, 330, 196, 26)) {
            save();
            return;
        }
        // A click outside every button goes to the field in panel coordinates, which can focus or
        // unfocus it.
        name.func_146192_a(mx, my, button);
    }

    @Override
    protected void func_73869_a(char typed, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            AgentChatClient.open();
            return;
        }
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            save();
            return;
        }
        if (waiting) return;
        // Digits pick a personality only while the field is unfocused, so they can still be typed
        // into the name; KEY_1 to KEY_5 are consecutive codes, so the difference is the index.
        if (!name.func_146206_l() && key >= Keyboard.KEY_1 && key <= Keyboard.KEY_5) {
            selected = key - Keyboard.KEY_1;
            return;
        }
        if (key == Keyboard.KEY_TAB) {
            name.func_146195_b(!name.func_146206_l());
            return;
        }
        name.func_146201_a(typed, key);
    }

    @Override
    public void func_73876_c() {
        if (name != null) {
            name.func_146178_a();
        }
    }

    /**
     * Runs on every exit path, including Escape's switch to chat, turning key repeat off and
     * telling the server the panel closed.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        AgentProfileClient.send("close", id, null, null);
    }

    /**
     * False keeps the game running while the panel is open.
     */
    @Override
    public boolean func_73868_f() {
        return false;
    }
}
