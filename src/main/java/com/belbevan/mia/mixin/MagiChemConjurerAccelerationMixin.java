/*
 * Lets the accelerator push a conjurer's crafting progress forward using its private progress,
 * materia and recipe state. mia$isWorking decides whether a craft is under way, and
 * mia$tryAccelerate uses it as a gate before advancing progress and saving.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.ConjurerBlockEntity;
import com.aranaira.magichem.item.MateriaItem;
import com.aranaira.magichem.recipe.ConjurationRecipe;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ConjurerBlockEntity.class, remap = false)
public abstract class MagiChemConjurerAccelerationMixin implements JumpOnDeviceAccelerator {
    @Shadow private int progress;
    @Shadow private int materiaAmount;
    @Shadow private MateriaItem materiaType;
    @Shadow private ConjurationRecipe recipe;
    @Shadow private static boolean canCraftItem(ConjurerBlockEntity entity, boolean passiveMode) { throw new AssertionError(); }
    @Shadow public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        if (recipe == null || progress <= 0) return false;
        // Passive mode means no materia is stocked or the stocked type is not the recipe's
        // materia; canCraftItem is asked in that mode.
        boolean passiveMode = materiaAmount <= 0 || materiaType != recipe.getMateria();
        return canCraftItem((ConjurerBlockEntity) (Object) this, passiveMode);
    }

    @Override
    public boolean mia$tryAccelerate(int level) {
        if (!mia$isWorking()) return false;
        boolean passiveMode = materiaAmount <= 0 || materiaType != recipe.getMateria();
        // The craft length comes from the passive or supplied recipe data, matching the mode
        // chosen above.
        int max = passiveMode ? (Integer) recipe.getPassiveData(false).getSecond() : (Integer) recipe.getSuppliedData(false).getSecond();
        // Progress is capped one tick below max, so a jump never completes the craft; e.g. max
        // 100, progress 90 and a 30-tick jump give min(99, 120) = 99.
        int accelerated = Math.min(Math.max(0, max - 1), progress + JumpOnDeviceAccelerator.acceleratedTicks(max, level));
        if (accelerated <= progress) return false;
        progress = accelerated;
        syncAndSave();
        return true;
    }
}
