/*
 * Draws an activity panel over the game and drives it from a JSON state object that the server
 * sends. Every frame it works out scale and layout, then paints the sidebar, the header and the
 * current tab, and records each clickable or tooltip region as it draws it. Mouse clicks,
 * Tab/Enter and the wheel act on the regions recorded in the last frame. Most actions go through
 * FriendsActivity.send as one pending request that sets busy until accept delivers the next state
 * or an eight-second timeout clears it. The fields tab, page, focus and modal are shared between
 * drawing and input. An open confirm or results modal replaces the recorded regions, so only its
 * own buttons respond.
 */
package com.torvovio.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/** Activity center screen: home, travel, achievements, workers, check-in, exchange, lottery, shop and rewards. */
public final class ActivityScreen extends GuiScreen
{
    /**
     * Panel height in panel units, before scaling. The vertical layout (content rows, footer
     * message strip, modal boxes) and the scale fit are all worked out against this fixed value.
     */
    private static final int H = 390;
    /**
     * Text colours here carry no alpha byte. When one is used as a fill, as progress() does, it is
     * ORed with 0xff000000 first so the rectangle is opaque.
     */
    private static final int FG = 0xf4f3e8, MUTED = 0xbec7cf, BLUE = 0x7ae5e5, GOLD = 0xffd886;
    private static final int GREEN = 0xa8e584, PAPER = 0xff181c22, SURFACE = 0xff272d35;
    private static final int LINE = 0xff46525f, HOVER = 0xff333f49, SELECTED = 0xff21454b;
    private static final int SLOT = 0xff161c23, FOCUS = 0xff94f4ea;
    /**
     * Texture tiled behind the whole panel by stoneBackdrop(), tinted dark so content stays
     * readable over it.
     */
    private static final ResourceLocation STONE_BRICK = new ResourceLocation("minecraft", "textures/blocks/stonebrick.png");
    /**
     * Order sets both the sidebar rows from top to bottom and their place in the Tab cycle. Each
     * key should also be known to title() and iconId(), or it gets their default text and icon.
     */
    private static final String[] NAV = {"home", "travel", "achievements", "workers", "checkin", "exchange", "lottery", "shop", "rewards"};

    /**
     * Clickable regions rebuilt every frame in draw order. The list index doubles as the keyboard
     * focus index, so Tab visits controls in the order they were drawn.
     */
    private final List<Hit> hits = new ArrayList<Hit>();
    /**
     * Tooltip-only regions, disabled and without an action. drawTip checks them after hits, so a
     * button's own tip wins over a card hint beneath it.
     */
    private final List<Hit> hints = new ArrayList<Hit>();
    /**
     * Built ItemStacks keyed by "id#meta", so an icon's stack is created once and reused on later
     * frames.
     */
    private final Map<String, ItemStack> icons = new HashMap<String, ItemStack>();
    /**
     * Receives the scissor box that was in force before the lottery reel clips itself, so it can
     * be put back afterwards. Only the first four entries are read.
     */
    private final IntBuffer scissor = BufferUtils.createIntBuffer(16);
    /**
     * Last state received from the server. It is null until the first accept, and while null the
     * screen shows only the connecting placeholder.
     */
    private JsonObject state;
    /**
     * modal is "" when closed, or "confirm" or "results". branch picks the achievement route;
     * selectedBranch() resets it to the first route the server lists when the current key is
     * missing.
     */
    private String tab = "home", message = "正在连接活动中心…", modal = "", confirm = "", note = "奖励保存至奖品箱，随时领取。", branch = "ic2";
    /**
     * Runs only when the confirm modal's confirm button is pressed.
     */
    private Runnable onConfirm;
    /**
     * Latest non-empty result list from the server. It stays here for the results modal until a
     * later non-empty list replaces it.
     */
    private JsonArray results = new JsonArray();
    /**
     * busy starts true because the screen opens waiting for its first state. lotteryRequest marks
     * the pending request as a draw, so the results that follow get the reel animation.
     */
    private boolean busy = true, compact, keyboard, lotteryRequest;
    /**
     * focus of -1 means no keyboard focus. mouseX/mouseY are in panel units. The layout fields are
     * recomputed at the start of every frame, so their starting values only matter until the first
     * draw.
     */
    private int page, focus = -1, mouseX, mouseY, panelWidth = 600, contentX = 120, contentWidth = 464;
    /**
     * Panel-to-screen transform computed each frame. The click handler reuses it to map raw mouse
     * positions into panel units.
     */
    private float scale, offsetX, offsetY;
    /**
     * Millisecond timestamps from System.currentTimeMillis, used for the animation start, the
     * request timeout, the press feedback, the tooltip delay and the worker poll.
     */
    private long animationStart, requested, pressedUntil, hoverStart, lastWorkers;
    /**
     * Identifies the current tooltip target, so the hover delay restarts whenever the target
     * changes.
     */
    private String hoverKey = "";
    private Hit pressed;
    /**
     * Null when results arrived without a draw request. The results are then shown at once with no
     * reel.
     */
    private LotteryAnimation animation;

    /**
     * Each time the screen is initialised, swaps its font renderer for whatever
     * PixelFontRenderer.create returns for this client and the current font. All text and width
     * helpers then use that renderer.
     */
    @Override
    public void func_73866_w_()
    {
        field_146289_q = PixelFontRenderer.create(field_146297_k, field_146289_q);
    }

    /**
     * Rectangle in panel coordinates with an enabled flag, an optional action and a tooltip. Hints
     * are stored with enabled false and a null action, so the click and key handlers never run
     * them.
     */
    private static final class Hit
    {
        final int x, y, w, h;
        final boolean enabled;
        final Runnable action;
        final String tip;

        Hit(int x, int y, int w, int h, boolean enabled, Runnable action, String tip)
        {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.enabled = enabled;
            this.action = action;
            this.tip = tip;
        }

        boolean contains(int px, int py)
        {
            // Half-open test: the left and top edges are inside, the right and bottom edges are
            // not. For example x=10, w=86 covers 10 through 95, so touching controls never claim
            // the same pixel.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Reads a string member and returns fallback when the object is null, the key is absent, or
     * the value is JSON null. Any other lookup that throws also gives the fallback, so callers can
     * pass raw server data.
     */
    private static String string(JsonObject object, String key, String fallback)
    {
        try
        {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : fallback;
        }
        catch (Exception error)
        {
            return fallback;
        }
    }

    private static int integer(JsonObject object, String key, int fallback)
    {
        // No explicit null checks: a null object or missing key throws a NullPointerException, and
        // a non-numeric value throws too. Both are caught and give fallback.
        try { return object.get(key).getAsInt(); } catch (Exception error) { return fallback; }
    }

    private static boolean bool(JsonObject object, String key)
    {
        // False for anything absent or not readable as a boolean, so a missing flag reads as off.
        try { return object != null && object.has(key) && object.get(key).getAsBoolean(); }
        catch (Exception error) { return false; }
    }

    private static JsonObject object(JsonObject object, String key)
    {
        // Returns a new empty object rather than null, so calls like object(state, "achievements")
        // can be chained. Anything added to that empty object is not kept in state.
        return object != null && object.has(key) && object.get(key).isJsonObject()
            ? object.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String key)
    {
        // Same pattern for arrays: a missing or wrongly typed member gives an empty array, so
        // loops over it simply do nothing.
        return object != null && object.has(key) && object.get(key).isJsonArray()
            ? object.getAsJsonArray(key) : new JsonArray();
    }

    private int points()
    {
        // Zero before any state has arrived, which also keeps every point-gated button disabled.
        return integer(state, "points", 0);
    }

    private boolean ready()
    {
        // Gate for the buttons that spend points or claim supplies. It needs a state, no pending
        // request, and the server's catalogValid flag set.
        return state != null && !busy && bool(state, "catalogValid");
    }

    private String title(String id)
    {
        // Unknown ids fall to the generic activity-center title.
        switch (id)
        {
            case "home": return "主城主页";
            case "travel": return "世界旅行";
            case "achievements": return "成长成就";
            case "workers": return "雇佣伙伴";
            case "lottery": return "积分抽奖";
            case "checkin": return "每日签到";
            case "exchange": return "矿物兑换";
            case "shop": return "积分商城";
            case "rewards": return "奖品箱";
            default: return "活动中心";
        }
    }

    private String subtitle()
    {
        // Keyed on the current tab rather than a parameter, so it always matches the header drawn
        // above it.
        switch (tab)
        {
            case "travel": return "点击抵达门前 · 步入光门停留3秒，离开取消";
            case "achievements": return "四条成长路线 · 真实进度 · 完成后单独领取奖励";
            case "workers": return "每人免费一位伙伴 · 矿工 / 伐木工 / 建筑工";
            case "lottery": return "1000 积分 / 次 · 概率公开 · 奖励先存入奖品箱";
            case "checkin": return "七日循环补给 · 北京时间每天 00:00 刷新";
            case "exchange": return "背包矿物换积分 · 每日额度共用，特殊物品不回收";
            case "shop": return "按需购买生产物资 · 明码标价 · 奖品箱领取";
            case "rewards": return "背包满也不用急，剩余奖励会继续保留";
            default: return "和朋友，一起把这个世界慢慢变成家。";
        }
    }

    /**
     * Applies a state from the server. It clears busy, adopts the server's tab and message, and
     * opens the results modal when the state carries results. It must run after request() set
     * lotteryRequest, because that flag decides whether the results play the reel.
     */
    public void accept(JsonObject state)
    {
        this.state = state;
        busy = false;
        String before = tab;
        // The server may move the view to another tab; page and focus are reset only when the tab
        // actually changes.
        tab = string(state, "tab", tab);
        if (!tab.equals(before))
        {
            page = 0;
            focus = -1;
        }
        // An absent message becomes empty, which makes the footer show the keyboard help line.
        message = string(state, "message", "");
        // Restarts the five-second worker poll that workers() checks, so polling counts from the
        // last reply rather than the last request.
        if (tab.equals("workers")) lastWorkers = System.currentTimeMillis();
        JsonArray incoming = array(state, "results");
        // An empty or missing results array leaves the previous results and any open modal as they
        // are.
        if (incoming.size() > 0)
        {
            results = incoming;
            modal = "results";
            animationStart = System.currentTimeMillis();
            // Only a reply to a draw request animates. Results that arrive after any other request
            // appear fully revealed straight away.
            animation = lotteryRequest ? new LotteryAnimation(incoming.size()) : null;
            // With reduced motion on, the animation is skipped right away, so the reel never
            // shows.
            if (animation != null && FriendsActivity.reducedMotion) animation.skip();
            focus = -1;
        }
        // Cleared after each state, so the next request decides the flag afresh.
        lotteryRequest = false;
    }

    /**
     * Sends one action to the server. Calls made while busy are dropped, so only one request is
     * ever in flight. amount is whatever the caller passes, for example 1 or 10 for draws and 1 or
     * 64 for exchanges.
     */
    private void request(String action, String key, int amount)
    {
        if (busy) return;
        busy = true;
        lotteryRequest = action.equals("draw");
        // The timeout check in the draw method measures from here, or from
        // FriendsActivity.lastRequest if that is later.
        requested = System.currentTimeMillis();
        FriendsActivity.send(action, tab, key, amount);
        message = "正在处理，请稍候…";
        // Sending closes any open confirm or results modal.
        modal = "";
    }

    /**
     * Switches tab locally and asks the server to open it. tab is assigned before request()
     * because the send reads the tab field, so the order decides which tab the server is asked
     * for.
     */
    private void navigate(String key)
    {
        if (busy) return;
        page = 0;
        focus = -1;
        keyboard = false;
        tab = key;
        request("open", "", 1);
    }

    /**
     * Uses the default note about rewards going to the prize box.
     */
    private void confirm(String text, Runnable action)
    {
        confirm(text, "奖励保存至奖品箱，随时领取。", action);
    }

    /**
     * Only stores the text and the action and opens the modal. Nothing is sent until the player
     * confirms, and focus is cleared so Tab starts again from the modal's first button.
     */
    private void confirm(String text, String note, Runnable action)
    {
        confirm = text;
        this.note = note;
        onConfirm = action;
        modal = "confirm";
        focus = -1;
    }

    private void text(String value, int x, int y, int color)
    {
        field_146289_q.func_78276_b(value, x, y, color);
    }

    private int width(String value)
    {
        return field_146289_q.func_78256_a(value);
    }

    /**
     * Returns value unchanged if it fits. Otherwise it keeps the prefix that fits in maxWidth
     * minus the ellipsis width and appends the ellipsis. For example, if the ellipsis measures 6,
     * a 60-wide slot keeps a 54-wide prefix. A zero or negative width gives an empty string.
     */
    private String fit(String value, int maxWidth)
    {
        if (maxWidth <= 0) return "";
        return width(value) <= maxWidth ? value
            : field_146289_q.func_78269_a(value, Math.max(0, maxWidth - width("…"))) + "…";
    }

    private void clipped(String value, int x, int y, int maxWidth, int color)
    {
        text(fit(value, maxWidth), x, y, color);
    }

    private void center(String value, int x, int y, int width, int color)
    {
        // Leaves a 4-unit margin on each side before centring the possibly shortened text.
        String visible = fit(value, width - 8);
        text(visible, x + (width - width(visible)) / 2, y, color);
    }

    /**
     * Splits on newlines, keeping empty and trailing paragraphs as blank lines, then breaks each
     * paragraph greedily into the longest prefixes the font can fit.
     */
    private List<String> wrap(String value, int maxWidth)
    {
        List<String> result = new ArrayList<String>();
        for (String paragraph : value.split("\\n", -1))
        {
            if (paragraph.isEmpty())
            {
                result.add("");
                continue;
            }
            while (!paragraph.isEmpty())
            {
                String part = field_146289_q.func_78269_a(paragraph, maxWidth);
                // If not even one character fits, the trimmed prefix is empty. Breaking here stops
                // the loop from spinning forever and drops the rest of that paragraph.
                if (part.isEmpty()) break;
                result.add(part);
                paragraph = paragraph.substring(part.length());
            }
        }
        return result;
    }

    private void lines(String value, int x, int y, int maxWidth, int maxLines, int color)
    {
        List<String> parts = wrap(value, maxWidth);
        for (int index = 0; index < Math.min(maxLines, parts.size()); index++)
            text(index == maxLines - 1 && parts.size() > maxLines
                ? fit(parts.get(index) + "…", maxWidth) : parts.get(index), x, y + index * 14, color);
    }

    private void rect(int x, int y, int w, int h, int color)
    {
        // Zero or negative sizes draw nothing, so layouts that shrink a box below nothing cannot
        // produce inverted rectangles.
        if (w > 0 && h > 0) func_73734_a(x, y, x + w, y + h, color);
    }

    private void rounded(int x, int y, int w, int h, int corner, int color)
    {
        // Small boxes or a corner under 2 fall back to a plain rectangle. Any corner of 2 or more
        // gives the same one-pixel notch.
        if (corner < 2 || w < 6 || h < 6) { rect(x, y, w, h, color); return; }
        // Two overlapping plates leave each corner pixel uncovered.
        rect(x + 1, y, w - 2, h, color);
        rect(x, y + 1, w, h - 2, color);
    }

    /**
     * Builds a framed box in layers: an offset drop shadow, a dark outline, the edge colour, the
     * fill, a top highlight made by brightening the edge, a left edge line and a dark bottom line.
     * Later layers paint over earlier ones, so the order must stay.
     */
    private void panel(int x, int y, int w, int h, int fill, int edge)
    {
        rect(x + 2, y + 2, w, h, 0xa0080a0d);
        rounded(x, y, w, h, 2, 0xff080b0f);
        rounded(x + 1, y + 1, w - 2, h - 2, 2, edge);
        rect(x + 2, y + 2, w - 4, h - 4, fill);
        rect(x + 2, y + 2, w - 4, 1, 0xff000000 | shade(edge, 1.28f));
        rect(x + 2, y + 3, 1, h - 5, edge);
        rect(x + 3, y + h - 3, w - 5, 1, 0xff11161b);
    }

    /**
     * Scales each RGB channel and caps it at 255; the alpha byte is dropped and callers add it
     * back. For example, a channel of 100 times 1.28 gives 128, while 220 gives 281, which is
     * capped to 255.
     */
    private int shade(int color, float multiplier)
    {
        int red = Math.min(255, (int) (((color >> 16) & 255) * multiplier));
        int green = Math.min(255, (int) (((color >> 8) & 255) * multiplier));
        int blue = Math.min(255, (int) ((color & 255) * multiplier));
        return (red << 16) | (green << 8) | blue;
    }

    private void stoneBackdrop()
    {
        // Binds the brick texture, tints it with the colour multiplier and tiles a 32x32 region
        // across the inner panel. Colour is reset to white afterwards, or every later draw would
        // keep the tint.
        field_146297_k.func_110434_K().func_110577_a(STONE_BRICK);
        GlStateManager.func_179131_c(0.20f, 0.23f, 0.27f, 1f);
        func_146110_a(2, 2, 0, 0, panelWidth - 4, H - 4, 32, 32);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    private void hint(int x, int y, int w, int h, String text)
    {
        // Adds a tooltip-only region; it never takes part in clicks or Tab focus.
        hints.add(new Hit(x, y, w, h, false, null, text));
    }

    /**
     * Must be called before the control adds its own Hit. The control is focused exactly when
     * focus equals the index its Hit is about to take in hits.
     */
    private boolean focused()
    {
        return focus == hits.size();
    }

    /**
     * hits is rebuilt every frame, so the pressed control is recognised by its x, y and width
     * rather than by object identity. It looks pressed for 130 ms after activation.
     */
    private boolean pressed(int x, int y, int w)
    {
        return pressed != null && System.currentTimeMillis() < pressedUntil
            && pressed.x == x && pressed.y == y && pressed.w == w;
    }

    /**
     * Draws a button and registers its Hit. Hover, focus and pressed state pick the fill and edge.
     * A pressed button shifts its label one unit right and down.
     */
    private void button(int x, int y, int w, int h, String label, boolean enabled, boolean primary, Runnable action, String tip)
    {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean focus = focused();
        boolean down = enabled && pressed(x, y, w);
        int fill = !enabled ? 0xff22272e : primary ? (down ? 0xff193c43 : hover ? 0xff2b6872 : 0xff255660)
            : (down ? SLOT : hover ? HOVER : SURFACE);
        if (focus && keyboard) rounded(x - 2, y - 2, w + 4, h + 4, 2, FOCUS);
        panel(x, y, w, h, fill, !enabled ? 0xff343e48 : primary ? 0xff63b8bc : hover ? 0xff87a9b1 : LINE);
        center(label, x + (down ? 1 : 0), y + (h - 12) / 2 + (down ? 1 : 0), w, enabled ? FG : 0x929da8);
        // With no tip given, a label too wide to show in full becomes the tooltip, so shortened
        // text can still be read on hover.
        hits.add(new Hit(x, y, w, h, enabled, action, tip.isEmpty() && width(label) > w - 8 ? label : tip));
    }

    /**
     * Fixed 28-unit height, used for the main action at the bottom of a tab.
     */
    private void primary(int x, int y, int w, String label, boolean enabled, Runnable action, String tip)
    {
        button(x, y, w, 28, label, enabled, true, action, tip);
    }

    private String iconId(String key)
    {
        // Maps screen and route keys to vanilla item ids used as icons. Unknown keys show a book.
        switch (key)
        {
            case "home": case "hub": return "minecraft:quartz_block";
            case "travel": return "minecraft:compass";
            case "workers": return "minecraft:iron_helmet";
            case "miner": return "minecraft:iron_pickaxe";
            case "lumber": return "minecraft:iron_axe";
            case "builder": return "minecraft:brick_block";
            case "checkin": return "minecraft:clock";
            case "exchange": return "minecraft:diamond";
            case "lottery": return "minecraft:nether_star";
            case "shop": return "minecraft:emerald";
            case "rewards": return "minecraft:chest";
            case "achievements": return "minecraft:golden_pickaxe";
            case "survival": return "minecraft:grass";
            case "homes": return "minecraft:bed";
            case "nether": return "minecraft:netherrack";
            case "end": return "minecraft:ender_eye";
            case "twilight": return "minecraft:sapling";
            case "fishing": return "minecraft:fishing_rod";
            case "ic2": return "minecraft:furnace";
            case "ae2": return "minecraft:ender_chest";
            case "solar": return "minecraft:daylight_detector";
            case "modular": return "minecraft:piston";
            default: return "minecraft:book";
        }
    }

    /**
     * Draws an item icon of size units at x, y. The stack comes from the cache or is created once.
     * An unknown id falls back to paper, and if even that lookup fails nothing is drawn.
     */
    private void icon(String id, int meta, int x, int y, int size)
    {
        String key = id + "#" + meta;
        ItemStack stack = icons.get(key);
        if (stack == null)
        {
            Item item = Item.func_111206_d(id);
            if (item == null) item = Item.func_111206_d("minecraft:paper");
            if (item == null) return;
            stack = new ItemStack(item, 1, meta);
            icons.put(key, stack);
        }
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        // Item rendering draws at 16 units, so the size is reached by scaling. For example size 24
        // gives 1.5.
        GlStateManager.func_179152_a(size / 16f, size / 16f, 1f);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // The finally block turns item lighting and depth testing back off and pops the matrix
        // even if rendering throws, so later flat GUI drawing is not affected.
        try
        {
            RenderHelper.func_74520_c();
            GlStateManager.func_179126_j();
            field_146297_k.func_175599_af().func_180450_b(stack, 0, 0);
        }
        finally
        {
            RenderHelper.func_74518_a();
            GlStateManager.func_179097_i();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            GlStateManager.func_179121_F();
        }
    }

    private void icon(String key, int x, int y, int size)
    {
        icon(iconId(key), 0, x, y, size);
    }

    private void itemIcon(JsonObject stack, int x, int y, int size)
    {
        icon(string(stack, "id", "minecraft:paper"), integer(stack, "meta", 0), x, y, size);
    }

    private boolean rawName(String value)
    {
        // Recognises names the server sent as untranslated keys of the form item.x.name,
        // tile.x.name or block.x.name.
        return (value.startsWith("item.") || value.startsWith("tile.") || value.startsWith("block."))
            && value.endsWith(".name");
    }

    /**
     * Resolves a display name in order. A raw key is first translated through I18n. If that fails
     * or the name is empty, the name comes from a stack built from id and meta. Otherwise the
     * server's text is kept, and an empty name shows a generic label.
     */
    private String displayName(JsonObject item)
    {
        String value = string(item, "name", "");
        if (rawName(value))
        {
            String translated = I18n.func_135052_a(value);
            if (!translated.equals(value) && !rawName(translated)) return translated;
        }
        if (value.isEmpty() || rawName(value))
        {
            Item object = Item.func_111206_d(string(item, "id", ""));
            if (object != null)
            {
                String name = new ItemStack(object, 1, integer(item, "meta", 0)).func_82833_r();
                if (!rawName(name)) return name;
            }
        }
        return value.isEmpty() ? "物品" : value;
    }

    private int tierColor(JsonObject prize)
    {
        String tier = string(prize, "tier", "");
        // Tier strings the server sends pick the colour. Any other or missing tier shows in GREEN.
        return tier.equals("传说") ? GOLD : tier.equals("史诗") ? 0xd6b5ff
            : tier.equals("稀有") ? BLUE : GREEN;
    }

    /**
     * Draws a track and a fill proportional to value/max, capped at full. A positive value always
     * shows at least h wide. For example, 1 of 3000 on a 464-wide bar computes 0.15 but draws 4. A
     * max of zero or less draws only the track.
     */
    private void progress(int x, int y, int w, int h, int value, int max, int color)
    {
        rect(x, y, w, h, SLOT);
        if (max > 0 && value > 0) rect(x, y, (int) Math.max(h, w * Math.min(1d, value / (double) max)), h, 0xff000000 | color);
    }

    /**
     * Per-frame draw: derives the layout and transform, clears and rebuilds the hit regions,
     * paints the current tab, then the footer, then any modal and finally the tooltip on top.
     */
    @Override
    public void func_73863_a(int mx, int my, float delta)
    {
        // Compact layout when the screen is narrower than 1.45:1. A 4:3 screen (1.33) is compact;
        // 16:9 (1.78) is not.
        compact = (float) field_146294_l / Math.max(1, field_146295_m) < 1.45f;
        // The home tab widens the panel by 184 to make room for the companion rail on the right,
        // and contentWidth takes that column back out.
        panelWidth = (compact ? 440 : 600) + (tab.equals("home") ? 184 : 0);
        contentX = compact ? 56 : 120;
        contentWidth = panelWidth - contentX - 16 - (tab.equals("home") ? 184 : 0);
        // Largest scale that fits with a 6-unit margin on each side. For example, a 1280x720
        // screen with the 784-wide home panel gives min(1268/784, 708/390) = 1.62, floored to 1. A
        // 640x360 screen gives 0.80 and shrinks.
        float fit = Math.min((field_146294_l - 12f) / panelWidth, (field_146295_m - 12f) / H);
        // Whole-number scale when there is room, capped at 2x; shrink freely otherwise.
        scale = Math.max(0.1f, fit >= 1f ? Math.min(2f, (float) Math.floor(fit)) : fit);
        offsetX = (field_146294_l - panelWidth * scale) / 2f;
        offsetY = (field_146295_m - H * scale) / 2f;
        // Converts the raw mouse position into panel units with the same offset and scale as the
        // drawing, so the hover tests match what is on screen.
        mouseX = (int) ((mx - offsetX) / scale);
        mouseY = (int) ((my - offsetY) / scale);

        rect(0, 0, field_146294_l, field_146295_m, 0xd1090d12);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(offsetX, offsetY, 0);
        GlStateManager.func_179152_a(scale, scale, 1f);
        // Cleared before any control is drawn, so the regions always match the frame just drawn,
        // which is the one clicks and keys will act on.
        hits.clear();
        hints.clear();
        rect(4, 5, panelWidth, H, 0xb0000000);
        panel(0, 0, panelWidth, H, PAPER, 0xff697785);
        stoneBackdrop();
        sidebar();
        header();

        // Before the first state only a reconnect button is offered, and it stays disabled while
        // the initial request is pending.
        if (state == null)
        {
            icon("travel", contentX + contentWidth / 2 - 12, 170, 24);
            center("正在同步你的服务器进度…", contentX, 211, contentWidth, MUTED);
            button(contentX + contentWidth / 2 - 65, 243, 130, 28, "重新连接", !busy, false,
                () -> request("open", "", 1), "重试当前服务器的活动协议");
        }
        else
        {
            switch (tab)
            {
                case "travel": travel(); break;
                case "achievements": achievements(); break;
                case "workers": workers(); break;
                case "lottery": lottery(); break;
                case "checkin": checkin(); break;
                case "exchange": catalog(true); break;
                case "shop": catalog(false); break;
                case "rewards": rewards(); break;
                default: home(); break;
            }
        }
        // Eight seconds after the later of this screen's last request and
        // FriendsActivity.lastRequest, a pending request is given up. The buttons become usable
        // again and the footer says why.
        if (busy && System.currentTimeMillis() - Math.max(requested, FriendsActivity.lastRequest) > 8000)
        { busy = false; message = "同步超时，点击导航或重新连接再试。"; }
        // The footer shows the server or status message, filled darker while a request is pending.
        // With no message it shows the keyboard help.
        if (!message.isEmpty())
        {
            rounded(contentX, 368, contentWidth, 18, 2, busy ? SLOT : 0xff24372c);
            clipped(message, contentX + 7, 371, contentWidth - 14, busy ? MUTED : GREEN);
            hint(contentX, 368, contentWidth, 18, message);
        }
        else
        {
            clipped("Tab 选择 · Enter 确认 · Esc 返回", contentX, 373, contentWidth, MUTED);
        }

        // The modal is drawn after the tab content and clears its regions, so only modal buttons
        // remain clickable.
        if (!modal.isEmpty()) drawModal();
        // Drawn last so the tooltip sits above every panel, including the modal.
        drawTip();
        GlStateManager.func_179121_F();
    }

    private void sidebar()
    {
        // Compact sidebars show icons only, in a 42-wide column.
        int w = compact ? 42 : 104;
        rect(1, 1, w, H - 2, SURFACE);
        rect(w + 1, 10, 1, H - 20, LINE);
        icon("hub", compact ? 13 : 14, 16, 20);
        if (!compact)
        {
            text("§l帕鲁老王", 40, 18, GOLD);
            clipped("科技 · 冒险", 14, 42, 82, MUTED);
        }
        for (int index = 0; index < NAV.length; index++)
        {
            String key = NAV[index];
            int x = compact ? 7 : 10, y = compact ? 53 + index * 30 : 66 + index * 28;
            int itemWidth = compact ? 29 : 86;
            boolean active = tab.equals(key);
            boolean hover = mouseX >= x && mouseX < x + itemWidth && mouseY >= y && mouseY < y + 27;
            boolean focus = focused();
            // Active, hovered and focused rows share one highlight; the extra framed panel appears
            // only while navigating by keyboard.
            if (active || hover || focus) rounded(x, y, itemWidth, 27, 4, active ? SELECTED : HOVER);
            if (focus && keyboard) panel(x, y, itemWidth, 27, active ? SELECTED : HOVER, FOCUS);
            icon(key, x + 6, y + 5, 16);
            if (!compact) clipped(active ? "§l" + title(key) : title(key), x + 27, y + 7,
                itemWidth - 31, active ? BLUE : FG);
            String detail = title(key) + (active ? " · 当前页面" : "");
            // The tooltip adds live counts read from state, and these show as 0 before the counts
            // arrive.
            if (key.equals("rewards")) detail += " · " + integer(state, "pendingCount", 0) + " 份待领取";
            if (key.equals("achievements"))
                detail += " · " + integer(object(state, "achievements"), "claimable", 0) + " 项奖励可领取";
            // Navigation rows are disabled while busy, because navigate() ignores calls during a
            // pending request.
            hits.add(new Hit(x, y, itemWidth, 27, !busy, () -> navigate(key), detail));
        }
        // The motion toggle works even while busy. It flips the shared flag, writes it to the
        // config, saves it, and skips a reel that is already running so its results show at once.
        button(compact ? 7 : 10, 334, compact ? 29 : 86, 25,
            compact ? (FriendsActivity.reducedMotion ? "静" : "动")
                    : "动画 " + (FriendsActivity.reducedMotion ? "关闭" : "开启"), true,
            false, () -> { FriendsActivity.reducedMotion = !FriendsActivity.reducedMotion;
            FriendsActivity.config.get("ui", "reducedMotion", false).set(FriendsActivity.reducedMotion);
            FriendsActivity.config.save(); if (animation != null && FriendsActivity.reducedMotion) animation.skip(); },
            "抽奖动画开关；关闭后立即展示服务器已保存的奖励");
        if (!compact) clipped("F4 · 主页", 11, 373, 84, MUTED);
    }

    private void header()
    {
        // The header uses panelWidth for the points chip and the close button, so they stay at the
        // right edge even when the home rail widens the panel.
        text("§l" + title(tab), contentX, 18, FG);
        clipped(subtitle(), contentX, 41, contentWidth - 4, MUTED);
        rect(contentX, 62, contentWidth, 1, LINE);
        int chipWidth = 108;
        rounded(panelWidth - 164, 13, chipWidth, 22, 5, 0xff3b3325);
        icon("exchange", panelWidth - 157, 16, 15);
        clipped(points() + " 积分", panelWidth - 136, 21, 74, GOLD);
        button(panelWidth - 43, 13, 27, 23, "×", true, false, () -> field_146297_k.func_147108_a(null),
            "关闭面板；服务器奖励会继续保留");
    }

    /**
     * Draws a clickable card whose layout depends on its height. Under 65 it shows a single
     * clipped body line. Under 80 it adds an action line. From 80 up the body wraps to one line,
     * or two above 88.
     */
    private void entry(int x, int y, int w, int h, String iconKey, String titleText, String body, String action, Runnable run)
    {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean focus = focused();
        // The fill uses pressed() directly rather than an enabled check, so the sunk look can show
        // for a card even while it is disabled.
        panel(x, y, w, h, pressed(x, y, w) ? SLOT : hover ? HOVER : SURFACE,
            hover || focus ? 0xff87a9b1 : LINE);
        if (focus && keyboard) rounded(x + 3, y + 5, 2, h - 10, 1, FOCUS);
        int iconSize = h < 80 ? 20 : 24;
        panel(x + 9, y + 9, iconSize + 10, iconSize + 10, SLOT, LINE);
        icon(iconKey, x + 14, y + 14, iconSize);
        clipped("§l" + titleText, x + iconSize + 25, y + 13, w - iconSize - 35, FG);
        if (h < 65)
        {
            clipped(body, x + iconSize + 25, y + 31, w - iconSize - 35, MUTED);
        }
        else if (h < 80)
        {
            clipped(body, x + iconSize + 25, y + 31, w - iconSize - 35, MUTED);
            clipped(action + " ›", x + 11, y + h - 17, w - 22, BLUE);
        }
        else
        {
            lines(body, x + 11, y + 49, w - 22, h > 88 ? 2 : 1, MUTED);
            clipped(action + " ›", x + 11, y + h - 18, w - 22, BLUE);
        }
        // The tooltip joins title, body and action on separate lines, so the full text is readable
        // even when the card shortened it.
        hits.add(new Hit(x, y, w, h, !busy, run, titleText + "\n" + body + "\n" + action));
    }

    /**
     * The companion rail is drawn in the 184-wide column reserved for the home tab. Its clicks are
     * handled separately in the mouse handler.
     */
    private void home()
    {
        CompanionClient.rail(this, field_146289_q, panelWidth - 180, 78, 164, 286);
        panel(contentX, 78, contentWidth, 62, SURFACE, LINE);
        icon("hub", contentX + 15, 91, 28);
        text("§l琉光金阙，欢迎回来", contentX + 55, 91, FG);
        clipped("补给、成长目标和下一段旅程。", contentX + 55, 112, contentWidth - 168, MUTED);
        button(contentX + contentWidth - 102, 95, 88, 27, "雇佣伙伴", !busy, false,
            () -> navigate("workers"), "免费雇佣矿工、伐木工或建筑工，每人一名");

        String[] labels = {"世界旅行", "每日签到", "矿物兑换", "积分抽奖", "积分商城", "成长成就"};
        String[] ids = {"travel", "checkin", "exchange", "lottery", "shop", "achievements"};
        String[] bodies = {"五界光门 · 家园与钓鱼港", bool(state, "signed") ? "今天已签到，明天再见" : "今日补给等待领取",
            "矿物明码换积分，日限3000", "1000 积分一次，全部概率公开", "生产材料，按需稳定获得", "工业 / 仓储 / 太阳能 / 机械"};
        int columns = compact ? 2 : 3;
        int gap = 9;
        // Card width splits the content area with 9-unit gaps. For example, the non-compact home
        // content is 464 wide, so three columns give (464 - 18) / 3 = 148. The compact width of
        // 368 in two columns gives 179.
        int cardWidth = (contentWidth - gap * (columns - 1)) / columns;
        int cardHeight = compact ? 51 : 82;
        int rowHeight = compact ? 58 : 91;
        for (int index = 0; index < ids.length; index++)
        {
            String id = ids[index];
            int x = contentX + index % columns * (cardWidth + gap);
            int y = 152 + index / columns * rowHeight;
            entry(x, y, cardWidth, cardHeight, id,
                labels[index], bodies[index], "打开" + labels[index], () -> navigate(id));
        }
        int half = (contentWidth - 9) / 2;
        // The screen is closed in the same action, so the hub request is sent with no reply shown
        // here.
        button(contentX, 339, half, 28, "返回主城", !busy, false,
            () -> { request("hub", "", 1); field_146297_k.func_147108_a(null); }, "回到独立主城琉光金阙");
        button(contentX + half + 9, 339, contentWidth - half - 9, 28,
            "奖品箱 · " + integer(state, "pendingCount", 0) + " 份", !busy, true,
            () -> navigate("rewards"), "查看签到、抽奖和商城中的待领奖励");
    }

    /**
     * Each destination sends a travel request keyed by its id and closes the screen at once,
     * leaving the rest to the server.
     */
    private void travel()
    {
        text("选择目的地", contentX, 80, FG);
        clipped("全部免费 · 先到门前，再走入光门", contentX + 100, 80, contentWidth - 100, MUTED);
        String[] labels = {"生存世界", "专属家园", "地狱", "末地", "暮色森林", "主城钓鱼港"};
        String[] ids = {"survival", "homes", "nether", "end", "twilight", "fishing"};
        String[] bodies = {"返回你的生存落点，继续开荒", "96×96 地块，可授权朋友共建",
            "准备抗火物资，探索地下世界", "留意虚空与末影龙，带好补给",
            "探索地牢与首领，保留模组进度", "露天真实水域，首次赠送鱼竿"};
        int columns = compact ? 2 : 3;
        int gap = 9;
        int cardWidth = (contentWidth - gap * (columns - 1)) / columns;
        int cardHeight = compact ? 68 : 105;
        int rowHeight = compact ? 76 : 116;
        for (int index = 0; index < ids.length; index++)
        {
            String id = ids[index];
            int x = contentX + index % columns * (cardWidth + gap);
            int y = 101 + index / columns * rowHeight;
            entry(x, y, cardWidth, cardHeight, id,
                labels[index], bodies[index], id.equals("fishing") ? "前往钓鱼港" : "前往传送门",
                () -> { request("travel", id, 1); field_146297_k.func_147108_a(null); });
        }
        button(contentX, 339, contentWidth, 28, "返回琉光金阙", !busy, false, () ->
            { request("travel", "hub", 1); field_146297_k.func_147108_a(null); },
            "出生与重生回主城；在光门内停留3秒跨世界，离开取消");
    }

    private int pageSize()
    {
        // Page sizes must match the per-page counts each tab's drawing loop uses: exchange 4, shop
        // 6, achievement nodes 3, and lottery or rewards 9, or 8 when compact.
        return tab.equals("exchange") ? 4 : tab.equals("shop") ? 6
            : tab.equals("achievements") ? 3 : compact ? 8 : 9;
    }

    /**
     * Returns the route whose key matches branch. If none matches, it switches branch to the first
     * listed route as a side effect and returns it. With no routes it returns an empty object.
     */
    private JsonObject selectedBranch()
    {
        JsonArray branches = array(object(state, "achievements"), "branches");
        for (JsonElement element : branches)
        {
            JsonObject candidate = element.getAsJsonObject();
            if (branch.equals(string(candidate, "key", ""))) return candidate;
        }
        if (branches.size() > 0)
        {
            JsonObject first = branches.get(0).getAsJsonObject();
            branch = string(first, "key", "ic2");
            return first;
        }
        return new JsonObject();
    }

    private JsonArray pagedEntries()
    {
        // List that the arrow keys and wheel page through. Tabs whose state key holds no array
        // give an empty list, so paging input does nothing there.
        return tab.equals("achievements") ? array(selectedBranch(), "nodes")
            : array(state, tab.equals("lottery") ? "prizes" : tab.equals("rewards") ? "pending" : tab);
    }

    /**
     * Pages are the ceiling of size / per, with at least 1, and page is clamped into range on
     * every draw. For example, 10 entries at 4 per page give 3 pages, so page is held between 0
     * and 2.
     */
    private void pagination(int size, int per, int y)
    {
        int pages = Math.max(1, (size + per - 1) / per);
        page = Math.max(0, Math.min(page, pages - 1));
        button(contentX + contentWidth - 104, y - 6, 25, 23, "\u2039", page > 0 && !busy,
            false, () -> { page--; focus = -1; }, "上一页；也可使用方向键或鼠标滚轮");
        center((page + 1) + " / " + pages, contentX + contentWidth - 74, y + 1, 44, MUTED);
        button(contentX + contentWidth - 25, y - 6, 25, 23, "\u203a", page < pages - 1 && !busy,
            false, () -> { page++; focus = -1; }, "下一页；也可使用方向键或鼠标滚轮");
    }

    /**
     * Item card with icon, resolved name and a footer coloured by tier. It registers only a hint,
     * so any action has to come from a separate button.
     */
    private void itemCard(JsonObject item, int x, int y, int w, int h, String footer)
    {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        panel(x, y, w, h, hover ? HOVER : SURFACE, hover ? 0xff87a9b1 : LINE);
        int iconSize = h < 60 ? 20 : 24;
        panel(x + 7, y + 8, iconSize + 10, iconSize + 10, SLOT, LINE);
        itemIcon(item, x + 12, y + 13, iconSize);
        clipped(displayName(item), x + iconSize + 24, y + 10, w - iconSize - 32, FG);
        clipped(footer, x + iconSize + 24, y + h - 19, w - iconSize - 32, tierColor(item));
        hint(x, y, w, h, displayName(item) + "\n" + footer
            + (string(item, "tier", "").isEmpty() ? "" : "\n稀有度：" + string(item, "tier", "")));
    }

    private void lottery()
    {
        JsonArray prizes = array(state, "prizes");
        int size = pageSize();
        int columns = compact ? 2 : 3, spacing = 8;
        int width = (contentWidth - (columns - 1) * spacing) / columns;
        int height = compact ? 46 : 62;
        text("全部奖品 · 概率公开", contentX, 80, FG);
        pagination(prizes.size(), size, 80);
        // Shows only the current page's slice of prizes. For example, page 1 at 9 per page covers
        // indexes 9 through 17, or fewer at the end of the list.
        for (int index = page * size; index < Math.min(prizes.size(), (page + 1) * size); index++)
        {
            JsonObject item = prizes.get(index).getAsJsonObject();
            int local = index - page * size;
            double probability = 0;
            // A missing or unreadable probability shows as 0.00%.
            try { probability = item.get("probability").getAsDouble(); } catch (Exception ignored) {}
            int x = contentX + local % columns * (width + spacing);
            itemCard(item, x, 102 + local / columns * (height + 8), width, height,
                "×" + integer(item, "amount", 1) + " · "
                    + String.format(Locale.ROOT, "%.2f%%", probability));
        }
        clipped("每次独立抽取，单抽与十连概率相同，无隐藏保底。", contentX, 320,
            contentWidth, MUTED);
        // Three buttons in a row separated by two 9-unit gaps, so each takes a third of the width
        // minus the gaps. The last one takes the remainder.
        int half = (contentWidth - 18) / 3;
        primary(contentX, 339, half, "单抽 · 1000", ready() && points() >= 1000,
            () -> request("draw", "", 1), points() < 1000 ? "积分不足，去签到或兑换矿物"
                : "消耗1000积分，奖励保存后播放揭晓动画");
        // The ten-draw goes through the confirm modal first. Its request only leaves when the
        // player confirms.
        button(contentX + half + 9, 339, half, 28, "十连 · 10000", ready() && points() >= 10000,
            false, () -> confirm("抽取十次将消耗 10000 积分", () -> request("draw", "", 10)),
            "十次独立抽取；与单抽使用相同概率");
        button(contentX + 2 * (half + 9), 339, contentWidth - 2 * (half + 9), 28, "查看奖品箱",
            !busy, false, () -> navigate("rewards"), "背包满时，奖品仍安全保留");
    }

    private void checkin()
    {
        boolean signed = bool(state, "signed");
        // nextDay is clamped to 1 through 7 so the highlighted card always exists.
        int next = Math.max(1, Math.min(7, integer(state, "nextDay", 1)));
        int streak = integer(state, "streak", 0);
        JsonArray points = array(state, "signPoints");
        text("连续签到 " + streak + " 天", contentX, 81, FG);
        clipped(string(state, "date", ""), contentX + contentWidth - 90, 81, 90, MUTED);
        int spacing = 5, width = (contentWidth - 6 * spacing) / 7;
        for (int day = 0; day < 7; day++)
        {
            int x = contentX + day * (width + spacing);
            // After signing in, the highlight follows the streak: a streak of 8 gives (8 - 1) % 7
            // = 0, the first day. A streak of 0 gives -1, clamped to 0. Before signing in it marks
            // nextDay.
            boolean current = signed ? day == Math.max(0, (streak - 1) % 7) : day == next - 1;
            panel(x, 108, width, 112, current ? SELECTED : SURFACE, current ? FOCUS : LINE);
            center("第" + (day + 1) + "天", x, 119, width, MUTED);
            icon(day == 6 ? "lottery" : "checkin", x + (width - 22) / 2, 139, 22);
            // Days the server sent no points for show +0.
            center("+" + (points.size() > day ? points.get(day).getAsInt() : 0), x, 173, width, current ? BLUE : FG);
            center(current ? signed ? "已领取" : "今日" : "积分", x, 198, width, current ? BLUE : MUTED);
        }
        panel(contentX, 239, contentWidth, 76, SURFACE, LINE);
        text("§l每天还有一份物资补给", contentX + 13, 250, FG);
        int itemWidth = (contentWidth - 26) / 3;
        // The supply row is drawn from these fixed ids and labels, not from state.
        String[] itemIds = {"minecraft:bread", "minecraft:torch", "rkcustom:item102"};
        String[] itemNames = {"面包 ×8", "火把 ×16", "签到信物 ×1"};
        for (int index = 0; index < 3; index++)
        {
            int x = contentX + 13 + index * itemWidth;
            icon(itemIds[index], 0, x, 277, 20);
            clipped(itemNames[index], x + 26, 281, itemWidth - 29, MUTED);
        }
        int half = (contentWidth - 9) / 2;
        primary(contentX, 339, half, signed ? "今天已领取" : "领取今日补给", ready() && !signed, () -> request("checkin", "", 1),
            signed ? "明天00:00后可继续签到" : "第七天后循环，断签从第一天开始，物资存入奖品箱");
        button(contentX + half + 9, 339, contentWidth - half - 9, 28, "去奖品箱取物资",
            !busy, false, () -> navigate("rewards"), "签到积分到账，实物在奖品箱领取");
    }

    private void catalog(boolean exchange)
    {
        // Exchange uses a list of rows with one-unit and bulk buttons; the shop uses a grid of
        // item cards with buy buttons. Both page through the state array named after the tab.
        JsonArray entries = array(state, exchange ? "exchange" : "shop");
        int size = pageSize();
        text(exchange ? "今日已兑换 " + integer(state, "earnedToday", 0) + " / " + integer(state, "dailyCap", 3000) : "精选生产物资",
            contentX, 80, FG);
        pagination(entries.size(), size, 80);
        if (exchange)
        {
            int cap = integer(state, "dailyCap", 3000), earned = integer(state, "earnedToday", 0);
            progress(contentX, 100, contentWidth, 4, earned, cap, BLUE);
            for (int index = page * 4; index < Math.min(entries.size(), (page + 1) * 4); index++)
            {
                JsonObject item = entries.get(index).getAsJsonObject();
                int y = 115 + (index - page * 4) * 52;
                int have = integer(item, "have", 0), rate = integer(item, "rate", 0);
                int split = compact ? 166 : 202;
                int buttons = compact ? 251 : 285;
                panel(contentX, y, contentWidth, 45, SURFACE, LINE);
                itemIcon(item, contentX + 10, y + 10, 23);
                clipped(displayName(item), contentX + 43, y + 7, split - 53, FG);
                clipped("每个 +" + rate + " · 背包 " + have, contentX + 43, y + 26, split - 53, MUTED);
                // A single exchange needs a positive rate, at least one item in the backpack, and
                // enough daily quota left for one more.
                button(contentX + split, y + 9, 76, 28, "兑换 1 个",
                    ready() && rate > 0 && have > 0 && cap - earned >= rate, false,
                    () -> request("exchange", string(item, "key", ""), 1), "收取原始矿物1个，获得 " + rate + " 积分");
                // Capped by stack size, what the backpack holds and the remaining daily quota.
                int all = rate > 0 ? Math.max(0, Math.min(64, Math.min(have, (cap - earned) / rate))) : 0;
                // For example, rate 10, have 100, cap 3000 and earned 2950 give (3000 - 2950) / 10
                // = 5, so the label reads 5 for 50 points. The request itself always sends 64, and
                // the label and tooltip show only the amount worked out here.
                button(contentX + buttons, y + 9, contentWidth - buttons - 10, 28,
                    "最多 " + all + " · +" + all * rate, ready() && all > 0, true,
                    () -> request("exchange", string(item, "key", ""), 64), all > 0
                        ? "兑换 " + all + " 个，获得 " + all * rate + " 积分；已按背包与剩余额度计算"
                        : "背包没有可用矿物，或今日额度不足");
                // The hint stops short of the buttons, so hovering a button shows its own tip
                // instead.
                hint(contentX, y, split - 6, 45, displayName(item) + "\n每个 +" + rate + " 积分；背包可用 " + have + " 个");
            }
            lines("只回收主背包的原始矿物；命名、附魔及特殊数据物品不会被收走。当天额度共用。", contentX, 335, contentWidth, 2, MUTED);
        }
        else
        {
            int columns = compact ? 2 : 3, spacing = 9;
            int width = (contentWidth - (columns - 1) * spacing) / columns;
            int height = compact ? 47 : 72, rowHeight = compact ? 77 : 117;
            // Each card gets its buy button directly beneath it, which is why rowHeight leaves
            // room below the card height.
            for (int index = page * 6; index < Math.min(entries.size(), (page + 1) * 6); index++)
            {
                JsonObject item = entries.get(index).getAsJsonObject();
                int local = index - page * 6;
                int x = contentX + local % columns * (width + spacing);
                int y = 102 + local / columns * rowHeight;
                int price = integer(item, "price", 0);
                itemCard(item, x, y, width, height, "×" + integer(item, "amount", 1) + " · " + price + " 积分");
                // Buying needs at least the price in points and always passes through the confirm
                // modal, with the item name and cost built into the confirm text.
                button(x, y + height + 4, width, 25, points() >= price ? "购买" : "积分不足",
                    ready() && points() >= price, false,
                    () -> confirm("购买 " + displayName(item) + "，消耗 " + price + " 积分",
                        () -> request("buy", string(item, "key", ""), 1)), "购买后保存到奖品箱");
            }
        }
    }

    private void rewards()
    {
        JsonArray pending = array(state, "pending");
        // count comes from the server's pendingCount and may differ from the length of the pending
        // list. The empty-state message checks count, while the cards come from the list.
        int count = integer(state, "pendingCount", 0), size = pageSize();
        int columns = compact ? 2 : 3, spacing = 8;
        int width = (contentWidth - (columns - 1) * spacing) / columns, height = compact ? 46 : 62;
        text("待领取 " + count + " 份", contentX, 80, FG);
        pagination(pending.size(), size, 80);
        if (count == 0)
        {
            icon("rewards", contentX + contentWidth / 2 - 23, 159, 46);
            center("这里会装下你的每一份收获", contentX, 224, contentWidth, FG);
            center("去签到、抽奖，或完成一个成长目标。", contentX, 246, contentWidth, MUTED);
        }
        for (int index = page * size; index < Math.min(pending.size(), (page + 1) * size); index++)
        {
            int local = index - page * size;
            JsonObject item = pending.get(index).getAsJsonObject();
            int x = contentX + local % columns * (width + spacing);
            itemCard(item, x, 102 + local / columns * (height + 8), width, height, "数量 ×" + integer(item, "amount", 1));
        }
        clipped("先展示前30份；背包不足时，未领完的物品继续保留。", contentX, 320, contentWidth, MUTED);
        int half = (contentWidth - 9) / 2;
        // Collecting needs only a non-zero count; it does not depend on catalogValid.
        primary(contentX, 339, half, "领取可放入背包的奖励", !busy && count > 0, () -> request("collect", "", 1),
            "只领取背包能容纳的数量，剩余奖励不会消失");
        button(contentX + half + 9, 339, contentWidth - half - 9, 28, "继续逛逛",
            !busy, false, () -> navigate("home"), "回到主页");
    }

    private void achievements()
    {
        // With no routes from the server, four placeholder cards and an explanation are drawn
        // instead, and the method returns early.
        JsonObject root = object(state, "achievements");
        JsonArray branches = array(root, "branches");
        if (branches.size() == 0)
        {
            String[] ids = {"ic2", "ae2", "solar", "modular"};
            String[] titles = {"工业时代", "应用能源", "太阳能", "模块化机械"};
            int columnGap = 8, cardWidth = (contentWidth - columnGap) / 2;
            for (int index = 0; index < 4; index++)
            {
                int column = index % 2, row = index / 2;
                int x = contentX + column * (cardWidth + columnGap);
                int y = 102 + row * 87;
                panel(x, y, cardWidth, 76, SURFACE, LINE);
                icon(ids[index], x + 12, y + 13, 25);
                text(titles[index], x + 48, y + 15, FG);
                clipped("等待服务器同步成长路线", x + 12, y + 52, cardWidth - 24, MUTED);
            }
            lines("成就服务尚未同步。每个目标会显示真实进度和独立领取按钮，完成前置目标后继续下一步。", contentX, 302, contentWidth, 3, MUTED);
            return;
        }
        // Read before the route tabs are drawn, so a branch reset inside selectedBranch() is
        // already reflected in their highlight.
        JsonObject current = selectedBranch();
        int columnGap = 6, branchWidth = (contentWidth - columnGap * 3) / 4;
        for (int index = 0; index < Math.min(4, branches.size()); index++)
        {
            JsonObject candidate = branches.get(index).getAsJsonObject();
            String id = string(candidate, "key", "");
            int x = contentX + index * (branchWidth + columnGap);
            // The route icon comes from its first node's item; a route with no nodes uses the icon
            // for its key.
            boolean selected = branch.equals(id);
            boolean hover = mouseX >= x && mouseX < x + branchWidth && mouseY >= 78
                && mouseY < 119;
            boolean isFocused = focused();
            panel(x, 78, branchWidth, 41, selected ? SELECTED : SURFACE, selected || hover || isFocused ? 0xff87a9b1 : LINE);
            JsonArray nodes = array(candidate, "nodes");
            if (nodes.size() > 0) itemIcon(nodes.get(0).getAsJsonObject(), x + 7, 90, 18);
            else icon(id, x + 7, 90, 18);
            clipped(string(candidate, "title", id), x + 31, 86, branchWidth - 36, selected ? BLUE : FG);
            clipped(integer(candidate, "completed", 0) + " / " + integer(candidate, "total", 0), x + 31, 101, branchWidth - 36, MUTED);
            // Choosing a route changes branch and resets paging on the client only; no request is
            // sent.
            hits.add(new Hit(x, 78, branchWidth, 41, !busy,
                () -> { branch = id; page = 0; focus = -1; },
                string(candidate, "title", id) + "\n" + string(candidate, "description", "")
                    + "\n已完成 " + integer(candidate, "completed", 0) + " / " + integer(candidate, "total", 0)
                    + "，已领取 " + integer(candidate, "claimed", 0)));
        }
        JsonArray nodes = array(current, "nodes");
        text(string(current, "title", "成长路线"), contentX, 135, FG);
        pagination(nodes.size(), 3, 135);
        progress(contentX, 151, contentWidth, 3, integer(current, "completed", 0), integer(current, "total", 0), BLUE);
        for (int index = page * 3; index < Math.min(nodes.size(), (page + 1) * 3); index++)
        {
            JsonObject node = nodes.get(index).getAsJsonObject();
            int y = 165 + (index - page * 3) * 64;
            boolean complete = bool(node, "completed"), claimed = bool(node, "claimed");
            // A reward can be claimed only when the node is available, completed and not yet
            // claimed.
            boolean unlocked = bool(node, "unlocked"), canClaim = bool(node, "available") && complete && !claimed;
            panel(contentX, y, contentWidth, 57, claimed ? 0xff24372c : SURFACE, canClaim ? 0xff74aa81 : LINE);
            itemIcon(node, contentX + 10, y + 13, 25);
            clipped(string(node, "title", "成长目标"), contentX + 45, y + 9, contentWidth - 159, FG);
            clipped(string(node, "description", string(node, "guide", "")), contentX + 45, y + 26, contentWidth - 159, MUTED);
            String status = claimed ? "奖励已领取" : complete ? "目标已完成" : unlocked
                ? "进行中 " + integer(node, "progress", 0) + " / " + integer(node, "target", 1) : "先完成前置目标";
            clipped(status, contentX + 45, y + 43, contentWidth - 159, claimed || complete ? GREEN : MUTED);
            // A node without a playable member counts as playable; only an explicit false shows it
            // as unavailable.
            boolean playable = !node.has("playable") || bool(node, "playable");
            String label = claimed ? "已领取" : playable ? canClaim ? "领取奖励" : complete ? "等待领取"
                : unlocked ? "未完成" : "未解锁" : "暂不可用";
            // The claim button also needs the achievement section's enabled flag, so the server
            // can switch all claims off at once.
            button(contentX + contentWidth - 99, y + 16, 88, 27, label,
                !busy && bool(root, "enabled") && canClaim && !claimed, canClaim,
                () -> request("claimachievement", string(node, "key", ""), 1),
                "奖励：" + string(node, "reward", "完成后领取") + "\n"
                    + string(node, "guide", string(node, "description", ""))
                    + "\n" + string(node, "reason", ""));
            hint(contentX, y, contentWidth - 105, 57, string(node, "title", "") + "\n" + string(node, "description", "")
                + "\n" + string(node, "guide", "") + "\n奖励：" + string(node, "reward", "") + "\n" + status);
        }
        clipped("已完成 " + integer(root, "completed", 0) + " / " + integer(root, "total", 0)
            + " · " + integer(root, "claimable", 0) + " 项奖励可领取", contentX, 356, contentWidth, MUTED);
    }

    private String roleName(String role)
    {
        switch (role)
        {
            case "miner": return "矿工";
            case "lumber": return "伐木工";
            case "builder": return "建筑工";
            // An unknown role is shown as it arrived; an empty one gets the no-role label.
            default: return role.isEmpty() ? "未选择职业" : role;
        }
    }

    private String workerState(String value)
    {
        // Maps the server's state words to labels; anything unrecognised, including an empty
        // state, shows a generic waiting label.
        switch (value)
        {
            case "unhired": return "尚未雇佣";
            case "connecting": case "starting": return "正在连接";
            case "pending": return "等待处理";
            case "idle": return "待命";
            case "working": return "工作中";
            case "paused": return "已暂停";
            case "dismissed": return "已解雇";
            case "error": return "暂时出错";
            case "following": case "follow": return "跟随中";
            case "mining": return "采矿中";
            case "building": return "建造中";
            case "stopped": return "已停工";
            case "offline": return "离线";
            default: return "等待状态";
        }
    }

    /**
     * Shows the player's single worker and its controls, offers the three hire cards, and polls
     * the server while the tab stays open.
     */
    private void workers()
    {
        JsonObject data = object(state, "workers");
        boolean online = bool(data, "online");
        String workerName = string(data, "workerName", "");
        String role = string(data, "role", "");
        String detail = string(data, "detail", "尚未收到伙伴服务状态，请先选择职业。");
        String statusId = string(data, "state", "");
        // An explicit active member wins. Otherwise the worker counts as active when online, or
        // when it has a name and a state other than empty, unhired or dismissed.
        boolean active = data.has("active") ? bool(data, "active")
            : online || !workerName.isEmpty() && !statusId.isEmpty()
                && !statusId.equals("unhired") && !statusId.equals("dismissed");

        panel(contentX, 78, contentWidth, 55, SURFACE, LINE);
        icon("workers", contentX + 13, 92, 25);
        text("§l一起干活的小伙伴", contentX + 50, 90, FG);
        clipped("每人免费一名；提交雇佣后等待伙伴上线。", contentX + 50, 111, contentWidth - 63, MUTED);
        // The messages button is enabled even while busy and uses a separate action object rather
        // than a request.
        button(contentX + contentWidth - 110, 83, 100, 24, "伙伴消息", true, false,
            new AgentChatOpenAction(), "查看本人绑定的伙伴、私聊和工作汇报");

        panel(contentX, 145, contentWidth, 78, SURFACE, LINE);
        clipped(active && !workerName.isEmpty() ? workerName : "还没有雇佣伙伴",
            contentX + 13, 157, contentWidth - 120, FG);
        String status = active ? (online ? "在线" : "离线") + (role.isEmpty() ? "" : " · " + roleName(role))
            : "未雇佣";
        clipped(status, contentX + contentWidth - 118, 157, 105, online ? GREEN : MUTED);
        lines(workerState(statusId) + " · " + detail, contentX + 13, 178, contentWidth - 26, 2, MUTED);
        hint(contentX, 145, contentWidth, 78, (active && !workerName.isEmpty() ? workerName : "伙伴状态")
            + "\n" + status + "\n" + detail);

        String[] roles = {"miner", "lumber", "builder"};
        String[] descriptions = {"采矿与整理收获", "伐木与采集木材", "协助基础建筑任务"};
        int gap = 9;
        int width = (contentWidth - gap * 2) / 3;
        for (int index = 0; index < roles.length; index++)
        {
            String id = roles[index];
            int x = contentX + index * (width + gap);
            boolean hover = mouseX >= x && mouseX < x + width && mouseY >= 235 && mouseY < 301;
            boolean focus = focused();
            panel(x, 235, width, 66, hover ? HOVER : SURFACE, hover || focus ? 0xff87a9b1 : LINE);
            icon(id, x + 10, 245, 22);
            clipped("雇佣" + roleName(id), x + 40, 249, width - 48, FG);
            clipped(descriptions[index], x + 10, 281, width - 20, MUTED);
            // Hiring sends a request straight away with no confirm step. The card stays enabled
            // whatever the current worker state, leaving the one-per-player limit to the server.
            hits.add(new Hit(x, 235, width, 66, !busy, () -> request("workerhire", id, 1),
                "请求免费雇佣" + roleName(id) + "\n每人最多一名，提交请求不代表伙伴已经上线"));
        }

        clipped("自然语言任务：在聊天输入 /worker task 任务内容", contentX, 315, contentWidth, MUTED);
        int half = (contentWidth - 18) / 3;
        // Follow and stop need an online worker; dismiss needs only an active one and asks for
        // confirmation first.
        button(contentX, 339, half, 28, "跟随我", !busy && online, false,
            () -> request("workerfollow", "", 1), online ? "让伙伴跟随你" : "伙伴上线后可跟随");
        button(contentX + half + 9, 339, half, 28, "停止工作", !busy && online, false,
            () -> request("workerstop", "", 1), "让在线伙伴停止当前工作并待命");
        button(contentX + 2 * (half + 9), 339,
            contentWidth - 2 * (half + 9), 28, "解雇伙伴", !busy && active, false,
            () -> confirm("确定解雇当前伙伴？", "伙伴会停止服务，之后仍可免费重新雇佣。",
                () -> request("workerdismiss", "", 1)), active ? "解雇前会再次确认" : "先雇佣伙伴后可解雇");
        // Poll the worker status every five seconds while this tab is open.
        if (!busy && modal.isEmpty() && System.currentTimeMillis() - lastWorkers > 5000)
            request("open", "", 1);
    }

    /**
     * Draws the open modal over a dimmed panel. Clearing hits and hints first means the tab
     * underneath can no longer be clicked, focused or give tooltips.
     */
    private void drawModal()
    {
        hits.clear();
        hints.clear();
        rounded(1, 1, panelWidth - 2, H - 2, 7, 0xe0080b10);
        if (modal.equals("confirm"))
        {
            int x = (panelWidth - 340) / 2, y = 122;
            panel(x, y, 340, 152, SURFACE, LINE);
            // The confirm icon follows the tab: the workers icon on the workers tab, the shop icon
            // anywhere else.
            icon(tab.equals("workers") ? "workers" : "shop", x + 16, y + 17, 21);
            text("确认本次操作", x + 47, y + 23, FG);
            lines(confirm, x + 17, y + 58, 306, 2, FG);
            clipped(note, x + 17, y + 88, 306, MUTED);
            button(x + 17, y + 111, 145, 27, "取消", true, false,
                () -> { modal = ""; focus = -1; }, "取消本次操作");
            // The action is read into a local and the modal closed before it runs. An action that
            // opens another modal, or calls request(), then works on a clean modal state.
            button(x + 178, y + 111, 145, 27, "确认", !busy, true, () ->
                { Runnable action = onConfirm; modal = ""; action.run(); }, confirm);
            return;
        }
        int x = (panelWidth - 410) / 2, y = 70, width = 410, height = 270;
        panel(x, y, width, height, SURFACE, LINE);
        long elapsed = Math.max(0, System.currentTimeMillis() - animationStart);
        // While the animation reports spinning, only the reel and its skip and close buttons are
        // shown; the result grid appears afterwards.
        boolean spinning = animation != null && animation.spinning(elapsed);
        text(spinning ? "正在揭晓 · " + (results.size() > 1 ? "十连" : "单抽") : "奖励已保存", x + 18, 87, FG);
        clipped("共 " + results.size() + " 份", x + 305, 87, 88, MUTED);
        if (spinning)
        {
            drawReel(x, elapsed);
            button(x + 18, 301, 180, 27, "跳过动画", true, true, () -> animation.skip(), "立即查看服务器已经保存的结果");
            button(x + 212, 301, 180, 27, "稍后领取", true, false,
                () -> { modal = ""; focus = -1; }, "关闭动画不影响已保存的奖励");
            return;
        }
        // Without an animation every result is shown at once; otherwise only as many as the
        // animation has revealed so far.
        int visible = animation == null ? results.size() : animation.revealed(elapsed);
        // Up to ten results in two columns of five rows, 34 units apart. Cells not yet revealed
        // show a placeholder.
        for (int index = 0; index < Math.min(results.size(), 10); index++)
        {
            int column = index % 2, row = index / 2;
            int cellWidth = 184;
            int cellX = x + 18 + column * 194;
            int cellY = 114 + row * 34;
            if (index >= visible)
            {
                panel(cellX, cellY, cellWidth, 28, SLOT, LINE);
                center("…", cellX, cellY + 9, cellWidth, MUTED);
                continue;
            }
            JsonObject item = results.get(index).getAsJsonObject();
            panel(cellX, cellY, cellWidth, 28, SURFACE, LINE);
            itemIcon(item, cellX + 6, cellY + 5, 18);
            clipped(displayName(item) + " ×" + integer(item, "amount", 1), cellX + 29, cellY + 9, cellWidth - 35, tierColor(item));
            hint(cellX, cellY, cellWidth, 28, displayName(item) + " ×" + integer(item, "amount", 1) + "\n" + string(item, "tier", ""));
        }
        button(x + 18, 301, 180, 27, "去领取奖励", !busy, true,
            () -> { modal = ""; navigate("rewards"); }, "奖励在奖品箱中持久保存");
        button(x + 212, 301, 180, 27, "继续逛逛", true, false,
            () -> { modal = ""; focus = -1; }, "");
    }

    /**
     * Draws a horizontal strip of prize cards scrolling under a fixed frame. The strip is clipped
     * to the reel area with the GL scissor test, and the earlier scissor state is put back
     * afterwards.
     */
    private void drawReel(int x, long elapsed)
    {
        int left = x + 18, reelWidth = 374, center = x + 205;
        center("下一份惊喜，正在靠近", left, 117, reelWidth, MUTED);
        rounded(left, 144, reelWidth, 109, 5, SLOT);
        // The current scissor state and box are saved so that clipping here cannot disturb any
        // scissor already in use around this screen.
        boolean wasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        scissor.clear();
        GL11.glGetInteger(GL11.GL_SCISSOR_BOX, scissor);
        // Clip the reel to its frame, converted to window pixels.
        double sx = field_146297_k.field_71443_c / (double) field_146294_l;
        double sy = field_146297_k.field_71440_d / (double) field_146295_m;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // The scissor works in window pixels from the bottom-left corner. The box is therefore
        // scaled by the panel scale and the window-to-screen ratio, and its origin is measured up
        // from the window bottom to the reel's lower edge at 253 (144 + 109).
        GL11.glScissor((int) ((offsetX + left * scale) * sx),
            (int) (field_146297_k.field_71440_d - (offsetY + 253 * scale) * sy),
            (int) (reelWidth * scale * sx), (int) (109 * scale * sy));
        try
        {
            double position = animation.position(elapsed);
            JsonArray pool = array(state, "prizes");
            // Only the seven cards around the current position are drawn: the one at
            // floor(position) and three on each side. The scissor hides the parts beyond the
            // frame.
            for (int index = (int) Math.floor(position) - 3; index <= (int) Math.floor(position) + 3; index++)
            {
                // Cards sit 88 apart and 78 wide, so subtracting 39 centres them. At position
                // 24.0, card 24 is centred exactly under the frame.
                int slot = (int) Math.round(center + (index - position) * 88) - 39;
                // Slot 24 shows the first result; the others cycle through the prize pool.
                JsonObject item = index == 24 || pool.size() == 0 ? results.get(0).getAsJsonObject()
                    : pool.get(Math.floorMod(index * 7 + 3, pool.size())).getAsJsonObject();
                panel(slot, 153, 78, 91, SURFACE, LINE);
                itemIcon(item, slot + 24, 167, 30);
                clipped(displayName(item), slot + 6, 209, 66, FG);
                center(string(item, "tier", ""), slot + 2, 228, 74, tierColor(item));
            }
        }
        finally
        {
            // Restored in finally so a failure in the loop still leaves the scissor as it was.
            GL11.glScissor(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
            if (!wasEnabled) GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        // The frame is drawn after the scissor is restored, so its edges are never clipped.
        rect(center - 42, 147, 84, 2, FOCUS);
        rect(center - 42, 248, 84, 2, FOCUS);
        rect(center - 42, 147, 2, 103, FOCUS);
        rect(center + 40, 147, 2, 103, FOCUS);
        // The bar fills over the first 2200 ms of elapsed time and then stays full.
        progress(x + 50, 265, 310, 3, (int) Math.min(LotteryAnimation.SPIN_MS, elapsed), (int) LotteryAnimation.SPIN_MS, BLUE);
        center("结果已由服务器保存，随时可以跳过", left, 281, reelWidth, MUTED);
    }

    /**
     * Chooses one tooltip target: the keyboard-focused hit first, then the first hovered hit, then
     * the first hovered hint. Mouse tooltips appear after a 350 ms delay; keyboard ones appear at
     * once.
     */
    private void drawTip()
    {
        Hit target = keyboard && focus >= 0 && focus < hits.size() && !hits.get(focus).tip.isEmpty()
            ? hits.get(focus) : null;
        if (target == null)
            for (Hit candidate : hits)
                if (candidate.contains(mouseX, mouseY) && !candidate.tip.isEmpty())
                { target = candidate; break; }
        if (target == null)
            for (Hit candidate : hints)
                if (candidate.contains(mouseX, mouseY) && !candidate.tip.isEmpty())
                { target = candidate; break; }
        if (target == null) { hoverKey = ""; return; }
        String key = target.x + ":" + target.y + ":" + target.tip;
        long now = System.currentTimeMillis();
        // The target's position plus its text identifies it, so moving to another control restarts
        // the delay.
        if (!key.equals(hoverKey)) { hoverKey = key; hoverStart = now; }
        if (!keyboard && now - hoverStart < 350) return;
        int tipWidth = 104;
        for (String line : target.tip.split("\\n")) tipWidth = Math.max(tipWidth, width(line) + 16);
        // Width fits the longest line plus 16 units of padding, between 104 and 286, and never
        // wider than the panel minus 24.
        int w = Math.min(Math.min(286, panelWidth - 24), tipWidth), textWidth = w - 16;
        List<String> tipLines = wrap(target.tip, textWidth);
        // At most 16 wrapped lines, 14 units each, plus 14 units of padding.
        int shown = Math.min(16, tipLines.size()), h = shown * 14 + 14;
        int cursorX = keyboard ? target.x + target.w / 2 : mouseX;
        int cursorY = keyboard ? target.y + target.h : mouseY;
        // Keyboard tips anchor under the focused control's centre; mouse tips anchor at the
        // cursor. The x position is kept inside the panel.
        int drawX = Math.max(7, Math.min(cursorX + 8, panelWidth - w - 7));
        // Placed below the anchor when it fits above the panel bottom, otherwise above it, and
        // never above 7.
        int drawY = cursorY + h + 12 < H ? cursorY + 12 : Math.max(7, cursorY - h - 6);
        rounded(drawX + 1, drawY + 2, w, h, 5, 0x38000000);
        panel(drawX, drawY, w, h, 0xff172027, 0xff8196a8);
        for (int index = 0; index < shown; index++)
            clipped(index == shown - 1 && tipLines.size() > shown ? tipLines.get(index) + "…" : tipLines.get(index),
                drawX + 8, drawY + 7 + index * 14, textWidth, FG);
    }

    /**
     * Records the hit for 130 ms of pressed feedback, plays the standard button click sound
     * through a throwaway button, then runs the action.
     */
    private void activate(Hit hit)
    {
        pressed = hit;
        pressedUntil = System.currentTimeMillis() + 130;
        GuiButton click = new GuiButton(0, 0, 0, "");
        click.func_146113_a(field_146297_k.func_147118_V());
        hit.action.run();
    }

    /**
     * Left clicks only. A click ends keyboard mode and clears focus, then is mapped into panel
     * units with the transform from the last frame.
     */
    @Override
    protected void func_73864_a(int mx, int my, int button)
    {
        if (button != 0) return;
        keyboard = false;
        focus = -1;
        int x = (int) ((mx - offsetX) / scale), y = (int) ((my - offsetY) / scale);
        // On the home tab with no modal open, the companion rail gets the click first; a true
        // return consumes it.
        if (tab.equals("home") && modal.isEmpty() && CompanionClient.clickRail(this, x, y)) return;
        // Loops over a copy of the list, so an action that changes hits cannot disturb the
        // iteration. Only the first enabled region under the cursor fires.
        for (Hit hit : new ArrayList<Hit>(hits))
            if (hit.enabled && hit.contains(x, y)) { activate(hit); return; }
    }

    @Override
    protected void func_73869_a(char key, int keyCode)
    {
        // The activity key closes the screen it opened: while a screen is shown, its key binding
        // sees no press.
        if (keyCode == FriendsActivity.lotteryKey.func_151463_i()) { field_146297_k.func_147108_a(null); return; }
        // Escape closes an open modal first; only with no modal does it close the whole screen.
        if (keyCode == Keyboard.KEY_ESCAPE)
        {
            if (!modal.isEmpty()) { modal = ""; focus = -1; }
            else field_146297_k.func_147108_a(null);
            return;
        }
        // Tab moves focus through the enabled hits from the last frame and wraps around; Shift+Tab
        // moves backwards. Disabled hits are skipped, and if all are disabled focus just stops
        // after one full lap.
        if (keyCode == Keyboard.KEY_TAB)
        {
            keyboard = true;
            if (hits.isEmpty()) return;
            int direction = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
                || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT) ? -1 : 1;
            // From no focus, Tab goes 0 - 1 + 1 = index 0. Shift+Tab starts at 0 and steps to (0 -
            // 1 + n) % n, the last control.
            if (focus < 0) focus = direction < 0 ? 0 : -1;
            for (int attempt = 0; attempt < hits.size(); attempt++)
            {
                focus = (focus + direction + hits.size()) % hits.size();
                if (hits.get(focus).enabled) return;
            }
            return;
        }
        // Enter, keypad Enter or Space activates the focused control, and this works inside modals
        // too.
        if ((keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER
            || keyCode == Keyboard.KEY_SPACE) && focus >= 0 && focus < hits.size()
            && hits.get(focus).enabled)
        {
            activate(hits.get(focus));
            return;
        }
        // Arrow paging is ignored while a modal is open or a request is pending. Moving right
        // needs another full or partial page of entries; pagination() clamps the page again on the
        // next draw.
        if (!modal.isEmpty() || busy) return;
        if (keyCode == Keyboard.KEY_LEFT && page > 0) { page--; focus = -1; }
        if (keyCode == Keyboard.KEY_RIGHT && (page + 1) * pageSize() < pagedEntries().size())
        { page++; focus = -1; }
    }

    /**
     * The wheel pages through the current tab's list: up goes back, down goes forward when more
     * entries remain. Any wheel movement clears focus and leaves keyboard mode, even when the page
     * cannot move.
     */
    @Override
    public void func_146274_d()
    {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0 || busy || !modal.isEmpty()) return;
        if (wheel > 0 && page > 0) page--;
        else if (wheel < 0 && (page + 1) * pageSize() < pagedEntries().size()) page++;
        focus = -1;
        keyboard = false;
    }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override
    public boolean func_73868_f()
    {
        return false;
    }
}
