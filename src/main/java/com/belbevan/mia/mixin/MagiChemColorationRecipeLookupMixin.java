/*
 * Replaces MagiChem's coloration recipe lookups with an NBT-aware search. Both the plain and the
 * filtered lookup are intercepted at their start and answered by
 * MagiChemColorationNbtSupport.findRecipe. The plain lookup passes null for the filter flag.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.compat.MagiChemColorationNbtSupport;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ColorationRecipe.class, remap = false)
public class MagiChemColorationRecipeLookupMixin {
    @Inject(method = "getColorationRecipe", at = @At("HEAD"), cancellable = true)
    private static void mia$findNbtAwareRecipe(
        final Level level,
        final ItemStack itemStack,
        final CallbackInfoReturnable<ColorationRecipe> cir
    ) {
        final ColorationRecipe recipe =
            MagiChemColorationNbtSupport.findRecipe(level, itemStack, null);
        // Cancels with the found recipe, or with null when enhanced recipes exist in the level;
        // only when neither holds does the original lookup run.
        if (recipe != null || MagiChemColorationNbtSupport.hasEnhancedRecipes(level))
            cir.setReturnValue(recipe);
    }

    @Inject(method = "getFilteredColorationRecipe", at = @At("HEAD"), cancellable = true)
    private static void mia$findFilteredNbtAwareRecipe(
        final Level level,
        final ItemStack itemStack,
        final boolean filterForVariegator,
        final CallbackInfoReturnable<ColorationRecipe> cir
    ) {
        final ColorationRecipe recipe = MagiChemColorationNbtSupport.findRecipe(
            level, itemStack, filterForVariegator);
        // Same rule as the plain lookup, with filterForVariegator passed through unchanged.
        if (recipe != null || MagiChemColorationNbtSupport.hasEnhancedRecipes(level))
            cir.setReturnValue(recipe);
    }
}
