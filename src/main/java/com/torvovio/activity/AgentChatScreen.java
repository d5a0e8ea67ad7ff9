/*
 * Shows the chat with one companion: its head, name and work phase, then the newest messages that
 * fit, the player's own set apart on the right. accept() takes FWAgentChat replies and the
 * selection seed that CompanionNavigation hands it before the screen is shown. Sending, switching
 * companion, history paging and closing all go through AgentChatClient.send; the draw method
 * computes the scale, offsets and panel-local mouse position that the click handler reuses.
 */
package com.torvovio.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/** Companion chat: private messages and work reports of the selected companion. */
public final class AgentChatScreen extends GuiScreen {
    private static final int W = 560, H = 360, FG = 0xF4F3E8, MUTED = 0xBEC7CF, ACCENT = 0x7AE5E5;
    private String selected = "", note = "正在读取伙伴消息…";
    private JsonObject agent = new JsonObject();
    private JsonArray messages = new JsonArray();
    private GuiTextField input;
    /**
     * True from 更早消息 until 回到最新 or a companion switch; AgentChatClient does not poll
     * meanwhile.
     */
    private boolean history;
    /** Time of the oldest message drawn in the last frame; 0 when none was drawn. */
    private long oldest;
    private int mx, my;
    private float scale = 1, left, top;

    public boolean history() { return history; }
    public String selected() { return selected; }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        field_146289_q = PixelFontRenderer.create(field_146297_k, field_146289_q);
        String old = input == null ? "" : input.func_146179_b();
        input = new GuiTextField(1, field_146289_q, 12, 322, 440, 24);
        input.func_146203_f(200);
        input.func_146180_a(old);
        input.func_146195_b(true);
    }

    /** A reply without agent or messages keeps what the screen shows. */
    public void accept(JsonObject message) {
        String id = CompanionClient.text(message, "selectedAgentId", "");
        if (!id.isEmpty()) selected = id;
        if (message.has("agent") && message.get("agent").isJsonObject()) agent = message.getAsJsonObject("agent");
        if (message.has("messages") && message.get("messages").isJsonArray()) messages = message.getAsJsonArray("messages");
        if (message.has("message")) note = CompanionClient.text(message, "message", note);
    }

    private void rect(int x, int y, int w, int h, int color) { func_73734_a(x, y, x + w, y + h, color); }
    private void text(String value, int x, int y, int color) { field_146289_q.func_78276_b(value, x, y, color); }
    private String fit(String value, int width) { return field_146289_q.func_78256_a(value) <= width ? value : field_146289_q.func_78269_a(value, width - 12) + "…"; }
    private boolean hit(int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    private void button(int x, int y, int w, String label, boolean active) {
        rect(x, y, w, 24, active ? (hit(x, y, w, 24) ? 0xFF3B545A : 0xFF273B43) : 0xFF252A30);
        text(label, x + (w - field_146289_q.func_78256_a(label)) / 2, y + 6, active ? FG : 0x7F8993);
    }

    @Override
    public void func_73863_a(int screenX, int screenY, float ticks) {
        // The scale never exceeds 1 and keeps an 8 px margin on each side.
        scale = Math.min(1f, Math.min((field_146294_l - 16f) / W, (field_146295_m - 16f) / H));
        left = (field_146294_l - W * scale) / 2f; top = (field_146295_m - H * scale) / 2f;
        mx = (int) ((screenX - left) / scale); my = (int) ((screenY - top) / scale);
        func_146276_q_();
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left, top, 0); GlStateManager.func_179152_a(scale, scale, 1);
        rect(0, 0, W, H, 0xF2181C22); rect(0, 0, W, 2, 0xFF7AE5E5);
        CompanionAvatar.draw(agent, 16, 16, 32);
        text(fit(CompanionClient.text(agent, "name", selected.isEmpty() ? "我的AI伙伴" : "伙伴"), 160), 60, 16, FG);
        text(CompanionClient.phase(CompanionClient.text(agent, "phase", "offline")), 60, 34, 0xA8E584);
        boolean chosen = !selected.isEmpty();
        button(230, 14, 72, "切换伙伴", true); button(308, 14, 84, "装备与背包", chosen);
        button(398, 14, 48, "配置", chosen); button(452, 14, 48, "密钥", chosen); button(516, 14, 28, "×", true);
        rect(12, 58, 536, 226, 0xFF20262D);
        // Walks back from the newest message, gathering wrapped lines until the 210 px area is
        // full; a message that no longer fits whole is left out.
        List<String> lines = new ArrayList<>();
        List<Boolean> mine = new ArrayList<>();
        int room = 210 / PixelFontRenderer.RECOMMENDED_LINE_HEIGHT;
        oldest = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject message = messages.get(i).getAsJsonObject();
            boolean player = CompanionClient.text(message, "from", "").equals("player");
            List<String> wrapped = field_146289_q.func_78271_c(CompanionClient.text(message, "text", ""), 420);
            if (wrapped.size() > room - lines.size()) break;
            for (int line = wrapped.size() - 1; line >= 0; line--) { lines.add(0, wrapped.get(line)); mine.add(0, player); }
            try { oldest = message.get("time").getAsLong(); } catch (Exception ignored) { oldest = 0; }
        }
        if (lines.isEmpty()) text(history ? "没有更早的消息" : "还没有消息，和伙伴打个招呼吧。", 24, 70, MUTED);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int y = 66 + i * PixelFontRenderer.RECOMMENDED_LINE_HEIGHT;
            if (mine.get(i)) text(line, 536 - field_146289_q.func_78256_a(line), y, ACCENT);
            else text(line, 24, y, FG);
        }
        button(12, 292, 100, history ? "回到最新" : "更早消息", true);
        text(fit(note, 428), 120, 298, MUTED);
        input.func_146194_f();
        button(460, 322, 88, "发送", true);
        GlStateManager.func_179121_F();
    }

    private void send() {
        String text = input.func_146179_b().trim();
        if (text.isEmpty()) { note = "请输入要发送的消息。"; return; }
        AgentChatClient.send("send", selected, text, UUID.randomUUID().toString(), 0L);
        input.func_146180_a("");
    }

    @Override
    protected void func_73864_a(int screenX, int screenY, int button) {
        if (button != 0) return;
        if (hit(516, 14, 28, 24)) { field_146297_k.func_147108_a(null); return; }
        if (hit(230, 14, 72, 24)) {
            String next = CompanionClient.next(selected);
            if (!next.equals(selected)) { agent = new JsonObject(); messages = new JsonArray(); }
            selected = next; history = false;
            AgentChatClient.send("open", selected, "", null, 0L);
            return;
        }
        if (hit(12, 292, 100, 24)) {
            history = !history;
            if (history) AgentChatClient.send("history", selected, "", null, oldest);
            else AgentChatClient.send("poll", selected, "", null, 0L);
            return;
        }
        if (hit(460, 322, 88, 24)) { send(); return; }
        if (!selected.isEmpty()) {
            if (hit(308, 14, 84, 24)) { CompanionClient.details(selected); return; }
            if (hit(398, 14, 48, 24)) { AgentProfileClient.open(selected); return; }
            if (hit(452, 14, 48, 24)) { AgentKeyClient.open(selected, "chat", CompanionClient.text(agent, "role", "")); return; }
        }
        input.func_146192_a(mx, my, button);
    }

    @Override
    protected void func_73869_a(char character, int key) {
        if (key == Keyboard.KEY_ESCAPE) { field_146297_k.func_147108_a(null); return; }
        if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) { send(); return; }
        input.func_146201_a(character, key);
    }

    @Override public void func_73876_c() { if (input != null) input.func_146178_a(); }

    /** Runs on every exit path, telling the server the chat closed. */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        AgentChatClient.send("close", selected, "", null, 0L);
    }

    @Override public boolean func_73868_f() { return false; }
}
