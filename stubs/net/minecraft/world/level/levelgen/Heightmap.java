// Stand-in for Minecraft's Heightmap (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING_NO_LEAVES }
}
