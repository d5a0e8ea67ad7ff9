/* Stand-in for the host: a key binding that counts the presses of its key. */
package net.minecraft.client.settings;

public class KeyBinding {
    private final int keyCode;
    private int presses;

    public KeyBinding(String description, int keyCode, String category) { this.keyCode = keyCode; }

    /** A press of the bound key. */
    public void press() { presses++; }

    public boolean func_151468_f() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public int func_151463_i() { return keyCode; }
}
