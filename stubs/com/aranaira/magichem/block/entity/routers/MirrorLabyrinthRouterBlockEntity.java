// Stand-in for MagiChem's MirrorLabyrinthRouterBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.routers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MirrorLabyrinthRouterBlockEntity extends BlockEntity implements IRouterBlockEntity {
    private final BlockPos masterPos;

    public MirrorLabyrinthRouterBlockEntity(BlockPos pos, BlockState state, BlockPos masterPos) {
        super(null, pos, state);
        this.masterPos = masterPos;
    }

    // The block entity at the master position, found in this router's level.
    @Override
    public BlockEntity getMaster() {
        return m_58904_() == null || masterPos == null ? null : m_58904_().m_7702_(masterPos);
    }
}
