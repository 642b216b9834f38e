// Stand-in for MagiChem's GrandFuseryBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractFixationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class GrandFuseryBlockEntity extends AbstractFixationBlockEntity {
    public GrandFuseryBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 18, 6);
    }

    public static int getVar(AbstractFixationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
