// Stand-in for Minecraft's DoubleBlockHalf (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
