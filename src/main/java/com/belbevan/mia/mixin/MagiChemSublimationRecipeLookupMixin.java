/*
 * Swaps MagiChem's sublimation recipe lookup for one that also compares the queried stack's NBT.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.SublimationRecipe;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the sublimation recipe lookup with one that also takes the queried item's NBT into account.
 */
@Mixin(value = SublimationRecipe.class, remap = false)
public class MagiChemSublimationRecipeLookupMixin {
    /**
     * Because this HEAD injection is cancellable, setting a return value cancels the original
     * lookup body, so only the NBT-aware search decides the result.
     */
    @Inject(
            method = "getSublimationRecipe(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;)Lcom/aranaira/magichem/recipe/SublimationRecipe;",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void mia$matchOutputNbt(
            Level level,
            ItemStack query,
            CallbackInfoReturnable<SublimationRecipe> cir
    ) {
        cir.setReturnValue(MagiChemRecipeNbtSupport.findMatchingSublimationRecipe(level, query));
    }
}
