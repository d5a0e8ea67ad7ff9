/* Stand-in for the host: item lighting switches; rendering is a no-op. */
package net.minecraft.client.renderer;

public class RenderHelper {
    public static void func_74520_c() { }
    public static void func_74518_a() { }
}
