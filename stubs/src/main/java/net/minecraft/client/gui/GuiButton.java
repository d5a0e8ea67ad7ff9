/* Stand-in for the host: a button, used by the mod only for its click sound; sound is not played. */
package net.minecraft.client.gui;

import net.minecraft.client.audio.SoundHandler;

public class GuiButton extends Gui {
    public GuiButton(int id, int x, int y, String label) { }
    public void func_146113_a(SoundHandler sounds) { }
}
