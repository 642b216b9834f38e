/*
 * Lets an external accelerator add lumins to an Astral Observer's illumination craft.
 * mia$isWorking checks the held item, the lens and the recipe for the stored or current phase.
 * mia$tryAccelerate first sets up luminsNeeded and the lumin type when no lumins have been
 * gathered. It then adds lumins only while the observer's current phase matches that type, and
 * syncs and saves after any change.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.AstralObserverBlockEntity;
import com.aranaira.magichem.config.ServerConfig;
import com.aranaira.magichem.foundation.enums.LuminType;
import com.aranaira.magichem.recipe.IlluminationRecipe;
import com.aranaira.magichem.registry.ItemRegistry;
import com.belbevan.mia.enchantment.JumpOnDeviceAccelerator;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = AstralObserverBlockEntity.class, remap = false)
public abstract class MagiChemAstralObserverAccelerationMixin implements JumpOnDeviceAccelerator {
    @Shadow
    private LuminType luminTypeInItem;

    @Shadow
    private int currentLumins;

    @Shadow
    private int luminsNeeded;

    @Shadow
    private boolean holdingCompletedCraft;

    @Shadow
    private ItemStack heldItem;

    @Shadow
    private IlluminationRecipe getRecipeForPhase(final LuminType phase) {
        throw new AssertionError();
    }

    @Shadow
    public abstract void syncAndSave();

    @Override
    public boolean mia$isWorking() {
        final AstralObserverBlockEntity observer = (AstralObserverBlockEntity) (Object) this;
        // A finished craft, an empty held item or an empty lens leaves nothing to speed up.
        if (this.holdingCompletedCraft || this.heldItem.m_41619_() || observer.getLens().m_41619_())
            return false;

        // Once lumins are gathered, the craft is bound to its stored lumin type and must not
        // already be full.
        if (this.currentLumins > 0)
            return this.currentLumins < this.luminsNeeded
                && this.getRecipeForPhase(this.luminTypeInItem) != null;

        // With no lumins yet, a recipe for the observer's current phase decides whether work can
        // start.
        return this.getRecipeForPhase(observer.getLuminPhase(false)) != null;
    }

    @Override
    public boolean mia$tryAccelerate(final int level) {
        final AstralObserverBlockEntity observer = (AstralObserverBlockEntity) (Object) this;
        if (!this.mia$isWorking()) return false;

        final LuminType currentPhase = observer.getLuminPhase(false);
        // Sets up a fresh craft: luminsNeeded comes from the recipe and the config, and the lumin
        // type comes from the lens, falling back to the recipe's own type.
        if (this.currentLumins <= 0) {
            final IlluminationRecipe recipe = this.getRecipeForPhase(currentPhase);
            if (recipe == null) return false;
            // For example, a craft time of 2 with a gain of 3 needs 2 * 1200 * 3 = 7200 lumins.
            this.luminsNeeded = recipe.getCraftTime() * 1200
                * ServerConfig.astralObserverLuminGainStandard;
            if (observer.getLens().m_41720_() == ItemRegistry.SOLAR_CLOISTER_LENS.get())
                this.luminTypeInItem = LuminType.SOLAR;
            else if (observer.getLens().m_41720_() == ItemRegistry.LUNAR_CLOISTER_LENS.get())
                this.luminTypeInItem = LuminType.LUNAR;
            else if (observer.getLens().m_41720_() == ItemRegistry.SIDEREAL_CLOISTER_LENS.get())
                this.luminTypeInItem = LuminType.SIDEREAL;
            else this.luminTypeInItem = recipe.getLuminType();
        }

        // Lumins only build up while the current phase matches the stored type; the setup above
        // still stands even when this returns false.
        if (currentPhase != this.luminTypeInItem) return false;
        // Stop one lumin short so the device finishes the craft on its own tick.
        final int completionReady = Math.max(0, this.luminsNeeded - 1);
        // With luminsNeeded 100, 90 gathered and 20 accelerated ticks, min(99, 110) gives 99.
        final int accelerated = Math.min(completionReady,
            this.currentLumins
                + JumpOnDeviceAccelerator.acceleratedTicks(this.luminsNeeded, level));
        // At 99 of 100 the cap equals the current count, so false is returned and nothing is
        // saved.
        if (accelerated <= this.currentLumins) return false;
        this.currentLumins = accelerated;
        this.syncAndSave();
        return true;
    }
}
