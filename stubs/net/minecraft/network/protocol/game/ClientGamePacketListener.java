// Stand-in for Minecraft's ClientGamePacketListener (the game can't be had here): only what this mod uses.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
