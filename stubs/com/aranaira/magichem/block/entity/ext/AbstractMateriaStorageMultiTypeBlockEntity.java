// Stand-in for MagiChem's AbstractMateriaStorageMultiTypeBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.ext;

import com.aranaira.magichem.item.MateriaItem;
import com.mna.tools.math.Vector3;
import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractMateriaStorageMultiTypeBlockEntity extends BlockEntity {
    protected final LinkedHashMap<MateriaItem, Integer> contents = new LinkedHashMap<>();
    protected final int typeLimit;
    protected final int storageLimit;

    protected AbstractMateriaStorageMultiTypeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int typeLimit, int storageLimit) {
        super(type, pos, state);
        this.typeLimit = typeLimit;
        this.storageLimit = storageLimit;
    }

    public boolean containsMateriaType(MateriaItem materia) { return contents.containsKey(materia); }
    public int getCurrentStock(MateriaItem materia) { return contents.getOrDefault(materia, 0); }
    /**
     * The materia argument is ignored in this stub, so every type gets the same limit.
     */
    public int getStorageLimit(MateriaItem materia) { return storageLimit; }
    public boolean isBelowTypeLimit() { return contents.size() < typeLimit; }

    public void setContents(MateriaItem materia, int amount) {
        contents.put(materia, Math.max(0, Math.min(getStorageLimit(materia), amount)));
        m_6596_();
    }

    // Returns the amount drained; a type drained down to zero is released.
    public int drain(MateriaItem materia, int amount, boolean simulate) {
        if (!contents.containsKey(materia)) return 0;
        int stock = contents.get(materia);
        int taken = Math.min(Math.max(0, amount), stock);
        if (!simulate) {
            if (stock - taken <= 0) contents.remove(materia); else contents.put(materia, stock - taken);
            m_6596_();
        }
        return taken;
    }

    // Returns the amount filled; a new type needs room below the type limit.
    public int fill(MateriaItem materia, int amount, boolean simulate) {
        if (!contents.containsKey(materia) && !isBelowTypeLimit()) return 0;
        int stock = contents.getOrDefault(materia, 0);
        int taken = Math.min(Math.max(0, amount), getStorageLimit(materia) - stock);
        if (taken <= 0) return 0;
        if (!simulate) {
            contents.put(materia, stock + taken);
            m_6596_();
        }
        return taken;
    }

    /**
     * The materia argument is ignored in this stub: every type gets the same fixed origin and an
     * upward tangent.
     */
    public Pair<Vector3, Vector3> getDefaultOriginAndTangent(MateriaItem materia) {
        return new Pair<>(new Vector3(0.5, 0.75, 0.5), new Vector3(0.0, 1.0, 0.0));
    }
}
