/* Stand-in for the host: the keyboard, with the keys the launcher holds down. */
package org.lwjgl.input;

import java.util.HashSet;
import java.util.Set;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_1 = 2, KEY_5 = 6, KEY_TAB = 15, KEY_RETURN = 28, KEY_LSHIFT = 42,
            KEY_RSHIFT = 54, KEY_SPACE = 57, KEY_F4 = 62, KEY_NUMPADENTER = 156, KEY_LEFT = 203, KEY_RIGHT = 205;
    /** The keys held down now. */
    public static final Set<Integer> HELD = new HashSet<>();

    public static void enableRepeatEvents(boolean enable) { }
    public static boolean isKeyDown(int key) { return HELD.contains(key); }
}
