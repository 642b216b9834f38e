// Stand-in for MagiChem's ColoringCauldronBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ColoringCauldronBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.f_41583_;

    public ColoringCauldronBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public ItemStack getItem() { return item; }
}
