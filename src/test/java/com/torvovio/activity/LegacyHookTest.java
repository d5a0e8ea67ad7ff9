/*
 * Checks that once the legacy chat hook is installed, a left press on the workers tab's chat
 * button is cancelled, so the screen never handles it, and the agent chat screen opens instead,
 * while a press further left passes through.
 */
package com.torvovio.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.Test;
import org.lwjgl.input.Mouse;

/** The legacy chat hook on the workers tab. */
public class LegacyHookTest {
    @Test
    public void afterInstallAPressOnTheWorkersTabChatButtonIsCancelledAndOpensTheChat() {
        Game game = new Game().run("tick", "key 62", "tick");
        AgentChatLegacyHook.install();
        game.reply("FWActivity", "{\"protocol\":2,\"tab\":\"workers\"}");
        ActivityScreen screen = (ActivityScreen) game.screen();
        // Y counts up from the window bottom, so 480 − 140 − 1 is GUI row 140 under the stub
        // screen's flip at scale 1; post returns true only when a handler cancelled the event.
        Mouse.setEvent(0, true, 127 + 470, 480 - (45 + 95) - 1, 0);
        assertFalse(MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(screen)));
        Mouse.setEvent(0, true, 127 + 524, 480 - (45 + 95) - 1, 0);
        assertTrue(MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(screen)));
        assertTrue(game.screen() instanceof AgentChatScreen);
    }
}
