/* Stand-in for the host: the game's sound system; sound is not played. */
package net.minecraft.client.audio;

public class SoundHandler {
}
