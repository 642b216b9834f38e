// Stand-in for MagiChem's AbstractMateriaStorageMultiTypeStaticBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.ext;

import com.aranaira.magichem.item.MateriaItem;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractMateriaStorageMultiTypeStaticBlockEntity extends AbstractMateriaStorageMultiTypeBlockEntity {
    protected AbstractMateriaStorageMultiTypeStaticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int typeLimit, int storageLimit) {
        super(type, pos, state, typeLimit, storageLimit);
    }

    // Each type has a fixed share regardless of what else is stored.
    public int getStorageLimitIgnoreStoredTypes(MateriaItem materia) {
        return storageLimit;
    }
}
