// Stand-in for MagiChem's GrandCentrifugeBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractSeparationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class GrandCentrifugeBlockEntity extends AbstractSeparationBlockEntity {
    public GrandCentrifugeBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 6, 18);
    }

    public static int getVar(AbstractSeparationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
