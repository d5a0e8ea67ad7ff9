/* Stand-in for the host: a packet the client sends. */
package net.minecraft.network;

public interface Packet {
}
