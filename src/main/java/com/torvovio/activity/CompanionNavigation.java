/*
 * Opens the chat screen for one companion. It skips the call when there is no player, no
 * connection or no agent id, seeds the selection before showing the screen, and then tells the
 * server the chat was opened.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

/** Opens the companion chat screen with the requested agent selected. */
public final class CompanionNavigation {
    public static void chat(String agentId) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft.field_71439_g == null || minecraft.func_147114_u() == null
                || agentId == null || agentId.isEmpty()) return;
        AgentChatClient.init();
        AgentChatScreen screen = new AgentChatScreen();
        JsonObject selection = new JsonObject();
        selection.addProperty("selectedAgentId", agentId);
        screen.accept(selection);
        minecraft.func_147108_a(screen);
        AgentChatClient.send("open", agentId, "", null, 0L);
    }
}
