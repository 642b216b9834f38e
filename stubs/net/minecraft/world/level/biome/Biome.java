// Stand-in for Minecraft's Biome (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final Precipitation precipitation;

    public Biome(Precipitation precipitation) { this.precipitation = precipitation; }

    public Precipitation m_264600_(BlockPos pos) { return precipitation; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
