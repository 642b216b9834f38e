// Stand-in for the magic mod's ManaPylonTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities.pylon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ManaPylonTile extends BlockEntity {
    public ManaPylonTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Charges the items on the pedestals it links; no pedestal links are kept here. */
    protected void chargeItems() {}
}
