// Stand-in for Minecraft's WeighedSoundEvents (the game can't be had here): only what this mod uses.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
