// Stand-in for MagiChem's MateriaVesselBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractMateriaStorageSingleTypeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class MateriaVesselBlockEntity extends AbstractMateriaStorageSingleTypeBlockEntity {
    public MateriaVesselBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 4000);
    }
}
