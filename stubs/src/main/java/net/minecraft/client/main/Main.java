/*
 * Stand-in for the host: the launcher. It loads the @Mod class named by its argument the way the
 * game does, puts the player in a world on a connection (window 854x480, GUI scale 1), then reads
 * commands from standard input, one a line: tick [N], key CODE [HELD...], type TEXT, click X Y,
 * wheel D, wait MS, packet CHANNEL JSON. It prints what the mod sends and each screen change.
 */
package net.minecraft.client.main;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLEventChannel;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class Main {
    public final Minecraft game = new Minecraft(854, 480);
    /** Every line the game reported, in order. */
    public final List<String> output = new ArrayList<>();
    private int mouseX, mouseY;

    public Main(String modClass, File configDirectory, boolean print) throws Exception {
        game.log = line -> {
            output.add(line);
            if (print) System.out.println(line);
        };
        Class<?> type = Class.forName(modClass);
        Object mod = type.getConstructor().newInstance();
        // Sends only this pre-initialisation event, and sends it to every @Mod.EventHandler method
        // whatever its parameter type, unlike FML, which gives each lifecycle event only to
        // handlers taking its type.
        FMLPreInitializationEvent event = new FMLPreInitializationEvent(configDirectory, type.getAnnotation(Mod.class).modid());
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)) method.invoke(mod, event);
        }
        game.field_71439_g = new Object();
        game.connection = new NetHandlerPlayClient();
    }

    public static void main(String[] args) throws Exception {
        // Unlike the game's launcher, which parses named options, this one takes a mod class name
        // as its only argument and always uses run/config.
        Main main = new Main(args[0], new File("run/config"), true);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) main.command(line);
    }

    public void command(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        int[] numbers = Arrays.stream(words).skip(1).filter(word -> word.matches("-?\\d+")).mapToInt(Integer::parseInt).toArray();
        switch (words[0]) {
            case "tick": tick(numbers.length > 0 ? numbers[0] : 1); break;
            case "key": key(numbers[0], Arrays.copyOfRange(numbers, 1, numbers.length)); break;
            case "type": type(line.trim().substring(4).trim()); break;
            case "click": click(numbers[0], numbers[1]); break;
            case "wheel": wheel(numbers[0]); break;
            case "wait": Thread.sleep(numbers[0]); break;
            case "packet": packet(words[1], line.trim().split("\\s+", 3)[2]); break;
            default: if (!words[0].isEmpty()) System.err.println("unknown command: " + line);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            game.runTasks();
            if (game.field_71462_r != null) game.field_71462_r.func_73876_c();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            frame();
        }
    }

    private void frame() {
        GuiScreen screen = game.field_71462_r;
        if (screen == null) return;
        screen.func_73863_a(mouseX, mouseY, 0);
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(screen));
    }

    public void key(int code, int... held) {
        for (int key : held) Keyboard.HELD.add(key);
        // As in the game, a shown screen takes the key and the key bindings see none of it.
        if (game.field_71462_r != null) game.field_71462_r.typeKey((char) 0, code);
        else for (KeyBinding binding : ClientRegistry.KEY_BINDINGS) {
            if (binding.func_151463_i() == code) binding.press();
        }
        Keyboard.HELD.clear();
    }

    public void type(String text) {
        for (char character : text.toCharArray()) {
            if (game.field_71462_r != null) game.field_71462_r.typeKey(character, 0);
        }
    }

    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        frame();
        mouse(0, true, 0);
    }

    public void wheel(int delta) { mouse(-1, false, delta); }

    private void mouse(int button, boolean pressed, int wheel) {
        GuiScreen screen = game.field_71462_r;
        if (screen == null) return;
        Mouse.setEvent(button, pressed, mouseX, game.field_71440_d - mouseY - 1, wheel);
        if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(screen))) screen.func_146274_d();
    }

    public void packet(String channel, String json) {
        FMLEventChannel target = NetworkRegistry.INSTANCE.channel(channel);
        if (target == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(json);
            target.bus.post(new FMLNetworkEvent.ClientCustomPacketEvent(new FMLProxyPacket(Unpooled.wrappedBuffer(bytes.toByteArray()))));
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
