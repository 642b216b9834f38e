// Stand-in for Minecraft's AbstractTexture (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
