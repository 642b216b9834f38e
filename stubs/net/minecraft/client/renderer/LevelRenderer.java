// Stand-in for Minecraft's LevelRenderer (the game can't be had here): only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** getLightColor: no light engine here, so no light (0). */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        return 0;
    }
}
