/* Stand-in for the host: the GL state cache; rendering is a no-op. */
package net.minecraft.client.renderer;

/**
 * Every body here is empty, whereas the game's class issues OpenGL calls.
 */
public class GlStateManager {
    public static void func_179094_E() { }
    public static void func_179121_F() { }
    public static void func_179109_b(float x, float y, float z) { }
    public static void func_179152_a(float x, float y, float z) { }
    public static void func_179131_c(float red, float green, float blue, float alpha) { }
    public static void func_179147_l() { }
    public static void func_179084_k() { }
    public static void func_179141_d() { }
    public static void func_179098_w() { }
    public static void func_179090_x() { }
    public static void func_179120_a(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) { }
    public static void func_179126_j() { }
    public static void func_179097_i() { }
}
