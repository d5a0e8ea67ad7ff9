/*
 * Adds a chat button to ActivityScreen while its workers tab is shown and modal is empty. Both
 * handlers read the screen's offsetX, offsetY, scale, contentX and contentWidth fields by
 * reflection and apply the same transform, so the drawn box and the click test cover the same 100
 * by 24 area. draw paints the button after the screen renders. click cancels a left press inside the button and calls
 * AgentChatClient.open.
 */
package com.torvovio.activity;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.lwjgl.input.Mouse;

/** Draws a chat button on the activity screen's workers tab and opens the agent chat when it is clicked; reads the screen's layout by reflection. */
public final class AgentChatLegacyHook {
    private static boolean installed;
    public static void install() { if (!installed) { MinecraftForge.EVENT_BUS.register(new AgentChatLegacyHook()); installed = true; } }

    /**
     * getDeclaredField searches only the runtime class, so these fields must be declared on the
     * concrete screen class, not inherited.
     */
    private Object field(Object instance, String name) throws Exception { Field f = instance.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(instance); }
    /**
     * A missing field, a null tab or any other failure makes this false, so the hook draws nothing
     * and lets clicks through rather than breaking the screen.
     */
    private boolean active(GuiScreen screen) { try { return screen instanceof ActivityScreen && field(screen, "tab").equals("workers") && field(screen, "modal").equals(""); } catch (Exception e) { return false; } }

    @SubscribeEvent public void draw(GuiScreenEvent.DrawScreenEvent.Post e) {
        if (!active(e.getGui())) return;
        try {
            // x = contentX + contentWidth - 110 places the 100-wide button 10 units inside the
            // content's right edge; with contentX 20 and contentWidth 300 it spans 210 to 310.
            float l = ((Number) field(e.getGui(), "offsetX")).floatValue(), t = ((Number) field(e.getGui(), "offsetY")).floatValue(), s = ((Number) field(e.getGui(), "scale")).floatValue(); int x = ((Number) field(e.getGui(), "contentX")).intValue() + ((Number) field(e.getGui(), "contentWidth")).intValue() - 110;
            Field f = GuiScreen.class.getDeclaredField("field_146289_q"); f.setAccessible(true); FontRenderer fr = (FontRenderer) f.get(e.getGui());
            // Translating by offsetX and offsetY and scaling by scale lets the button use the screen's
            // own layout coordinates.
            GlStateManager.func_179094_E(); GlStateManager.func_179109_b(l, t, 0); GlStateManager.func_179152_a(s, s, 1);
            // The second fill paints a one-unit strip over the top edge of the box.
            Gui.func_73734_a(x, 83, x + 100, 107, 0xFF273B43); Gui.func_73734_a(x, 83, x + 100, 84, 0xFF627983);
            // The label is centred by halving the spare width with integer division.
            fr.func_78276_b("伙伴消息", x + (100 - fr.func_78256_a("伙伴消息")) / 2, 89, 0xF4F3E8);
            GlStateManager.func_179121_F();
        } catch (Exception ignored) {}
    }

    /**
     * Highest priority together with cancelling the Pre event keeps the screen from also handling
     * the same press.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public void click(GuiScreenEvent.MouseInputEvent.Pre e) {
        if (!active(e.getGui()) || Mouse.getEventButton() != 0 || !Mouse.getEventButtonState()) return;
        try {
            Minecraft mc = Minecraft.func_71410_x(); ScaledResolution res = new ScaledResolution(mc);
            // Converts the raw pixel position to scaled GUI units. The y axis is flipped because
            // Mouse counts from the bottom of the window.
            double mx = Mouse.getEventX() * res.func_78326_a() / (double) mc.field_71443_c, my = res.func_78328_b() - Mouse.getEventY() * res.func_78328_b() / (double) mc.field_71440_d - 1;
            float l = ((Number) field(e.getGui(), "offsetX")).floatValue(), t = ((Number) field(e.getGui(), "offsetY")).floatValue(), s = ((Number) field(e.getGui(), "scale")).floatValue(); int x = ((Number) field(e.getGui(), "contentX")).intValue() + ((Number) field(e.getGui(), "contentWidth")).intValue() - 110;
            // Inverts the draw transform: with offsetX 10 and scale 2, mx 430 gives lx 210, the
            // button's left edge.
            double lx = (mx - l) / s, ly = (my - t) / s;
            if (lx >= x && lx < x + 100 && ly >= 83 && ly < 107) { e.setCanceled(true); AgentChatClient.open(); }
        } catch (Exception ignored) {}
    }
}
