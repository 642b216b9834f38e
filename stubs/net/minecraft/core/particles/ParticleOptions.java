// Stand-in for Minecraft's ParticleOptions (the game can't be had here): only what this mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
