/*
 * Draws a bordered square head from a companion's skin. The UUID comes from agentUuid, or when
 * that is missing or malformed, from the offline-name hash of accountName. The player list is
 * searched by UUID, then by name, and the UUID's default skin is used otherwise.
 */
package com.torvovio.activity;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

public final class CompanionAvatar {

    /**
     * Position and size are in current GUI coordinates, so any active scale applies.
     */
    public static void draw(JsonObject state, int x, int y, int size) {
        Minecraft mc = Minecraft.func_71410_x();
        String accountName = CompanionClient.text(state, "accountName", "");
        UUID uuid = null;
        try {
            uuid = UUID.fromString(CompanionClient.text(state, "agentUuid", ""));
        } catch (IllegalArgumentException ignored) {
        }
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + accountName).getBytes(StandardCharsets.UTF_8));
        }

        NetworkPlayerInfo info = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175102_a(uuid);
        if (info == null && !accountName.isEmpty() && mc.func_147114_u() != null) {
            info = mc.func_147114_u().func_175104_a(accountName);
        }
        ResourceLocation skin = info == null ? DefaultPlayerSkin.func_177334_a(uuid) : info.func_178837_g();

        Gui.func_73734_a(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF627983);
        // Blending lets transparent hat pixels show the face beneath; it is then disabled and
        // colour reset.
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        mc.func_110434_K().func_110577_a(skin);
        // Face layer, then the hat overlay layer of the 64x64 skin
        Gui.func_152125_a(x, y, 8, 8, 8, 8, size, size, 64, 64);
        Gui.func_152125_a(x, y, 40, 8, 8, 8, size, size, 64, 64);
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }
}
