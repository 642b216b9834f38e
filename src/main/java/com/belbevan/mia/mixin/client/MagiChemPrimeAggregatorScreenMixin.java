/*
 * Injects at the head of the prime aggregator screen's recipe selection. It maps the clicked slot
 * to an entry in the filtered recipe list and passes that full stack to MagiChemRecipeNbtSupport
 * before the screen's own handling runs.
 */
package com.belbevan.mia.mixin.client;

import java.util.List;

import com.aranaira.magichem.gui.PrimeAggregatorScreen;
import com.belbevan.mia.compat.MagiChemRecipeNbtSupport;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PrimeAggregatorScreen.class, remap = false)
public class MagiChemPrimeAggregatorScreenMixin {
    /**
     * Remap is off for this mixin, so these shadowed names must match the target screen's fields
     * exactly.
     */
    @Shadow private List<ItemStack> filteredRecipes;
    @Shadow private int recipeFilterRow;

    /**
     * Captures the full selected stack, NBT included, for the sync packet that the original
     * method builds next on this thread.
     */
    @Inject(method = "setActiveRecipe", at = @At("HEAD"))
    private void mia$captureSelectedOutput(int index, CallbackInfo ci) {
        // The filtered list is laid out three entries per row. Example: with recipeFilterRow 2 and
        // index 1, the stack is entry 7.
        int trueIndex = recipeFilterRow * 3 + index;
        // A null list or an index outside the list captures nothing.
        if (filteredRecipes != null && trueIndex >= 0 && trueIndex < filteredRecipes.size()) {
            MagiChemRecipeNbtSupport.capturePendingRecipeOutput(filteredRecipes.get(trueIndex));
        }
    }
}
