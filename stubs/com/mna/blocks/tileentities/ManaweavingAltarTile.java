// Stand-in for the magic mod's ManaweavingAltarTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ManaweavingAltarTile extends InventoryTile {
    public ManaweavingAltarTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 8);
    }
}
