// Stand-in for MagiChem's FuseryBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractFixationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FuseryBlockEntity extends AbstractFixationBlockEntity {
    public FuseryBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 9, 3);
    }

    public static int getVar(AbstractFixationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
