/* Stand-in for the host: the game's options, handed on to the font. */
package net.minecraft.client.settings;

public class GameSettings {
}
