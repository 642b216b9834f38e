// Stand-in for Minecraft's Blocks (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    public static final Block f_50016_ = new Block(BlockBehaviour.Properties.m_284310_().m_60910_());

    static { Block.m_49956_(f_50016_.m_49966_()); }
}
