// Stand-in for MagiChem's ConjurerBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity;

import com.aranaira.magichem.item.MateriaItem;
import com.aranaira.magichem.recipe.ConjurationRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ConjurerBlockEntity extends BlockEntity {
    private int progress;
    private int materiaAmount;
    private MateriaItem materiaType;
    private ConjurationRecipe recipe;

    public ConjurerBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public void syncAndSave() {
        m_6596_();
    }
}
