// Stand-in for MagiChem's CentrifugeBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractSeparationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CentrifugeBlockEntity extends AbstractSeparationBlockEntity {
    public CentrifugeBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 3, 9);
    }

    public static int getVar(AbstractSeparationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
