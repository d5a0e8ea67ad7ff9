/* Stand-in for the host: the game instance, holding the window, the player, the connection and the screen. */
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;

public class Minecraft {
    private static Minecraft instance;
    public Object field_71439_g;
    public GuiScreen field_71462_r;
    public int field_71443_c, field_71440_d;
    public final GameSettings field_71474_y = new GameSettings();
    public NetHandlerPlayClient connection;
    /** Receives each line the game reports: sent packets and screen changes. */
    public Consumer<String> log = line -> { };
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final TextureManager textures = new TextureManager();
    private final IReloadableResourceManager resources = new IReloadableResourceManager();
    private final RenderItem items = new RenderItem();
    private final SoundHandler sounds = new SoundHandler();
    private final FontRenderer font;

    public Minecraft(int width, int height) {
        field_71443_c = width;
        field_71440_d = height;
        instance = this;
        font = new FontRenderer(field_71474_y, null, textures, false);
    }

    public static Minecraft func_71410_x() { return instance; }
    public NetHandlerPlayClient func_147114_u() { return connection; }
    public TextureManager func_110434_K() { return textures; }
    public IReloadableResourceManager func_110442_L() { return resources; }
    public RenderItem func_175599_af() { return items; }
    public SoundHandler func_147118_V() { return sounds; }
    /**
     * Queues every task until runTasks, unlike the game, which runs a task at once when called on
     * the client thread and returns a future.
     */
    public void func_152344_a(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued for the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /**
     * Posts no GuiOpenEvent, unlike the game under Forge, and a null screen stays null where the
     * game may put up a menu.
     */
    public void func_147108_a(GuiScreen screen) {
        GuiScreen old = field_71462_r;
        if (old != null) old.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            screen.setWorldAndResolution(this, font, resolution.func_78326_a(), resolution.func_78328_b());
        }
        if (old != screen) log.accept("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }
}
