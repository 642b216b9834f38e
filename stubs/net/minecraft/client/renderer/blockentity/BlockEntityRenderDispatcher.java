// Stand-in for Minecraft's BlockEntityRenderDispatcher (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
