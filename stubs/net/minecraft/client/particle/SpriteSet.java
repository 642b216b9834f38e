// Stand-in for Minecraft's SpriteSet (the game can't be had here): only what this mod uses.
package net.minecraft.client.particle;

public interface SpriteSet {
}
