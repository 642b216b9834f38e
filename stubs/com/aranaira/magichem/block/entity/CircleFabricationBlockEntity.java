// Stand-in for MagiChem's CircleFabricationBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractFabricationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CircleFabricationBlockEntity extends AbstractFabricationBlockEntity {
    public CircleFabricationBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 9, 9);
    }

    public static int getVar(AbstractFabricationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
