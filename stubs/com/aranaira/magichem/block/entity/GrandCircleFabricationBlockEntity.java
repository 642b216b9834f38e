// Stand-in for MagiChem's GrandCircleFabricationBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.block.entity.ext.AbstractFabricationBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class GrandCircleFabricationBlockEntity extends AbstractFabricationBlockEntity {
    public GrandCircleFabricationBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state, 18, 18);
    }

    public static int getVar(AbstractFabricationBlockEntity.IDs id) {
        return id.defaultValue;
    }
}
