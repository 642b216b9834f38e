// Stand-in for MagiChem's DistilleryBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractDistillationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class DistilleryBlockEntity extends AbstractDistillationBlockEntity {
    public DistilleryBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 3, 9);
    }

    public static int getVar(AbstractDistillationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
