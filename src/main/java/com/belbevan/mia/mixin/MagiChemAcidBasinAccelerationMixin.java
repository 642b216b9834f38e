/*
 * Lets an external accelerator push an acid basin's vitriolation craft forward by lowering its
 * shadowed progress counter, then syncing and saving the block entity.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.AcidBasinBlockEntity;
import com.aranaira.magichem.recipe.VitriolationRecipe;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = AcidBasinBlockEntity.class, remap = false)
public abstract class MagiChemAcidBasinAccelerationMixin implements JumpOnDeviceAccelerator {
    @Shadow
    private int progress;

    @Shadow
    private VitriolationRecipe recipe;

    @Shadow
    private boolean canCraftItem() {
        throw new AssertionError();
    }

    @Shadow
    public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        // Working means a recipe is set, progress is above zero and the basin can still craft.
        return this.recipe != null && this.progress > 0 && this.canCraftItem();
    }

    @Override
    public boolean mia$tryAccelerate(final int level) {
        if (!this.mia$isWorking()) return false;
        final int totalTicks = this.recipe.getCraftTicks();
        // Floors at 1 so this step never takes progress to zero; for example, progress 10 with 30
        // accelerated ticks gives max(1, -20) = 1.
        final int accelerated = Math.max(1,
            this.progress - JumpOnDeviceAccelerator.acceleratedTicks(totalTicks, level));
        // At progress 1 the result stays 1, so false is returned and nothing is saved.
        if (accelerated >= this.progress) return false;
        this.progress = accelerated;
        this.syncAndSave();
        return true;
    }
}
