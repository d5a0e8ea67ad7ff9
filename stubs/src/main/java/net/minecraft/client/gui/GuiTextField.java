/* Stand-in for the host: a one-line text box that keeps, edits and focuses its text; drawing and the cursor blink are no-ops. */
package net.minecraft.client.gui;

public class GuiTextField extends Gui {
    private final int x, y, width, height;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) text = text.substring(0, length);
    }

    public void func_146195_b(boolean focus) { focused = focus; }
    public boolean func_146206_l() { return focused; }
    public String func_146179_b() { return text; }
    public void func_146180_a(String value) { text = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    /**
     * Only appends at the end or drops the last character; the game's box also moves a cursor,
     * selects text and uses the clipboard.
     */
    public boolean func_146201_a(char character, int key) {
        if (!focused) return false;
        if (key == 14) {
            if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
            return true;
        }
        if (character < ' ' || character == 127 || character == '\u00a7') return false;
        if (text.length() < maxLength) text += character;
        return true;
    }

    public boolean func_146192_a(int mouseX, int mouseY, int button) {
        focused = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        return focused;
    }

    public void func_146194_f() { }
    public void func_146178_a() { }
}
