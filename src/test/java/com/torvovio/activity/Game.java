package com.torvovio.activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.main.Main;

/** The stand-in game with the mod loaded through its launcher, one per test class. */
final class Game {
    static final File CONFIG = new File("target/test-config");
    final Main main;
    private int read;

    Game() {
        try {
            main = new Main(FriendsActivity.class.getName(), CONFIG, false);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Runs launcher commands, one a line. */
    Game run(String... commands) {
        try {
            for (String command : commands) main.command(command);
        } catch (InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
        return this;
    }

    /** A server reply on the channel, applied on the next tick. */
    Game reply(String channel, String json) { return run("packet " + channel + " " + json, "tick"); }

    /** The lines reported since the last call. */
    List<String> lines() {
        List<String> lines = new ArrayList<>(main.output.subList(read, main.output.size()));
        read = main.output.size();
        return lines;
    }

    /** The requests sent on the channel since the last call to lines or sent, other actions than skipped left out. */
    List<JsonObject> sent(String channel, String... skipped) {
        List<JsonObject> requests = new ArrayList<>();
        for (String line : lines()) {
            if (!line.startsWith("> " + channel + " {")) continue;
            JsonObject request = new JsonParser().parse(line.substring(channel.length() + 3)).getAsJsonObject();
            if (!Arrays.asList(skipped).contains(CompanionClient.text(request, "action", ""))) requests.add(request);
        }
        return requests;
    }

    GuiScreen screen() { return main.game.field_71462_r; }

    /** Closes any screen and forgets what was reported. */
    Game reset() {
        main.game.func_147108_a(null);
        lines();
        return this;
    }

    static Object get(Object owner, String name) {
        try {
            Field field = field(owner.getClass(), name);
            return field.get(owner);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
