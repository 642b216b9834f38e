/*
 * Lets a jump-on accelerator push a variegator's current crafting progress forward. mia$isWorking
 * counts the device as busy only when progress has started, an active recipe exists and that
 * recipe can be crafted; mia$tryAccelerate uses that check, adds the extra ticks given by
 * acceleratedTicks, then syncs and saves.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.VariegatorBlockEntity;
import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = VariegatorBlockEntity.class, remap = false)
public abstract class MagiChemVariegatorAccelerationMixin implements JumpOnDeviceAccelerator {
    @Shadow private int progress;
    /**
     * The body never runs, since the call goes to the target's static getActiveRecipe.
     */
    @Shadow protected static ColorationRecipe getActiveRecipe(VariegatorBlockEntity device) { throw new AssertionError(); }
    @Shadow public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        VariegatorBlockEntity device = (VariegatorBlockEntity)(Object)this;
        var recipe = getActiveRecipe(device);
        return progress > 0 && recipe != null && VariegatorBlockEntity.canCraftItem(device, recipe);
    }

    @Override
    public boolean mia$tryAccelerate(int level) {
        if (!mia$isWorking()) return false;
        VariegatorBlockEntity device = (VariegatorBlockEntity)(Object)this;
        int total = VariegatorBlockEntity.getOperationTicks(device);
        // Progress is capped one tick past the operation length.
        int next = Math.min(total + 1, progress
                + JumpOnDeviceAccelerator.acceleratedTicks(total, level));
        // Rejects steps that would not move progress, e.g. when progress already sits at total +
        // 1. With total 100, progress 95 and 10 extra ticks, next is min(101, 105) = 101.
        if (next <= progress) return false;
        progress = next;
        syncAndSave();
        return true;
    }
}
