// Stand-in for MagiChem's AbstractMateriaStorageSingleTypeBlockEntity (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.block.entity.ext;

import com.aranaira.magichem.item.MateriaItem;
import com.mna.tools.math.Vector3;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractMateriaStorageSingleTypeBlockEntity extends BlockEntity {
    private final int storageLimit;
    protected MateriaItem currentType;
    protected int currentStock;

    protected AbstractMateriaStorageSingleTypeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int storageLimit) {
        super(type, pos, state);
        this.storageLimit = storageLimit;
    }

    public MateriaItem getMateriaType() { return currentType; }
    public int getCurrentStock() { return currentStock; }
    public int getStorageLimit() { return storageLimit; }

    // A null type empties the storage; a type with amount 0 claims it while empty.
    public void setContents(MateriaItem type, int amount) {
        currentType = type;
        currentStock = type == null ? 0 : Math.max(0, Math.min(storageLimit, amount));
        m_6596_();
    }

    public ItemStack extractMateria(int amount, boolean simulate) {
        int taken = Math.min(Math.max(0, amount), currentStock);
        if (currentType == null || taken == 0) return ItemStack.f_41583_;
        ItemStack extracted = new ItemStack(currentType, taken);
        if (!simulate) {
            currentStock -= taken;
            m_6596_();
        }
        return extracted;
    }

    // Returns how many were taken in; materia of another type than the stored one is refused.
    public int insertMateria(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof MateriaItem materia)) return 0;
        if (currentType != null && currentType != materia) return 0;
        int taken = Math.min(stack.m_41613_(), storageLimit - currentStock);
        if (taken <= 0) return 0;
        currentType = materia;
        currentStock += taken;
        m_6596_();
        return taken;
    }

    // Where shlorps enter or leave the storage (relative to its block) and their direction there.
    public Pair<Vector3, Vector3> getDefaultOriginAndTangent() {
        return new Pair<>(new Vector3(0.5, 0.75, 0.5), new Vector3(0.0, 1.0, 0.0));
    }
}
