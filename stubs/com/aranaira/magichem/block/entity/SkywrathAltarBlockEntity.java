// Stand-in for MagiChem's SkywrathAltarBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SkywrathAltarBlockEntity extends BlockEntity {
    private ItemStack heldItem = ItemStack.f_41583_;

    public SkywrathAltarBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }
}
