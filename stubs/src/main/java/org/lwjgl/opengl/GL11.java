/* Stand-in for the host: OpenGL 1.1; rendering is a no-op and no capability is enabled. */
package org.lwjgl.opengl;

import java.nio.IntBuffer;

public class GL11 {
    public static final int GL_TEXTURE_2D = 3553, GL_TEXTURE_MIN_FILTER = 10241, GL_TEXTURE_MAG_FILTER = 10240,
            GL_NEAREST = 9728, GL_QUADS = 7, GL_SCISSOR_TEST = 3089, GL_SCISSOR_BOX = 3088;

    public static void glTexParameteri(int target, int name, int value) { }
    public static void glBegin(int mode) { }
    public static void glEnd() { }
    public static void glTexCoord2f(float s, float t) { }
    public static void glVertex3f(float x, float y, float z) { }
    /**
     * Returns false for every capability, while OpenGL reports whether it is enabled.
     */
    public static boolean glIsEnabled(int capability) { return false; }
    public static void glEnable(int capability) { }
    public static void glDisable(int capability) { }
    public static void glGetInteger(int name, IntBuffer values) { }
    public static void glScissor(int x, int y, int width, int height) { }
}
