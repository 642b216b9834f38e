// Stand-in for Minecraft's OverlayTexture (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: packed overlay coordinates (u 0, v 10). */
    public static final int f_118083_ = 10 << 16;
}
