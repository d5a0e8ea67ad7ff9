/* Stand-in for the host: the game window, which has focus. */
package org.lwjgl.opengl;

public class Display {
    public static boolean isActive() { return true; }
}
