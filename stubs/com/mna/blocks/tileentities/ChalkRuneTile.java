// Stand-in for the magic mod's ChalkRuneTile (that mod can't be had here): only what this mod uses.
package com.mna.blocks.tileentities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ChalkRuneTile extends InventoryTile {
    public ChalkRuneTile(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 1);
    }

    public ItemStack getDisplayedItem() { return m_8020_(0); }
}
