// Stand-in for Minecraft's SoundInstance (the game can't be had here): only what this mod uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation {
        NONE, LINEAR
    }
}
