/* Stand-in for the host: the mouse event being handled, in window pixels counted from the bottom. */
package org.lwjgl.input;

public class Mouse {
    private static int button = -1, x, y, wheel;
    private static boolean pressed;

    /** Makes this the event being handled. */
    public static void setEvent(int eventButton, boolean eventPressed, int eventX, int eventY, int eventWheel) {
        button = eventButton;
        pressed = eventPressed;
        x = eventX;
        y = eventY;
        wheel = eventWheel;
    }

    public static int getEventButton() { return button; }
    public static boolean getEventButtonState() { return pressed; }
    public static int getEventX() { return x; }
    public static int getEventY() { return y; }
    public static int getEventDWheel() { return wheel; }
}
