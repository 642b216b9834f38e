// Stand-in for Minecraft's SoundSource (the game can't be had here): only what this mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS
}
