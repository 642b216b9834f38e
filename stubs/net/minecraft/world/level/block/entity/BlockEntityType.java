// Stand-in for Minecraft's BlockEntityType (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
