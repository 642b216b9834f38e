// Stand-in for Minecraft's BlockEntity (the game can't be had here): only what this mod uses.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    @Nullable private Level level;
    private BlockState blockState;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.pos = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() { return pos; }
    public BlockState m_58900_() { return blockState; }
    @Nullable public Level m_58904_() { return level; }

    /** Plumbing: Level sets itself when the block entity is placed. */
    public void m_142339_(Level level) { this.level = level; }

    public void m_6596_() { changed = true; }
}
