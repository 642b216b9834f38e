// Stand-in for Minecraft's AbstractGlassBlock (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
