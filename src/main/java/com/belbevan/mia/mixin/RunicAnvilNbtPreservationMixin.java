/*
 * Replaces the recipe result that the Runic Anvil caches in cacheRecipe with one built by
 * RuneforgingNbtSupport.createResult. That call receives the recipe, the unmodified result, and
 * the stacks in slots 0 and 1.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.RuneforgingNbtSupport;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.blocks.tileentities.RunicAnvilTile;
import com.mna.recipes.runeforging.RuneforgingRecipe;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Builds the cached output from the recipe result and the anvil's two input
 * slots.
 */
@Mixin(value = RunicAnvilTile.class, priority = 1100, remap = false)
public class RunicAnvilNbtPreservationMixin {
    @WrapOperation(method = "cacheRecipe", at = @At(value = "INVOKE",
            target = "Lcom/mna/recipes/runeforging/RuneforgingRecipe;getResultItem()Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack mia$createPreservedOutput(RuneforgingRecipe recipe,
                                                Operation<ItemStack> original) {
        RunicAnvilTile anvil = (RunicAnvilTile) (Object) this;
        // The original result is still computed and passed in, and whatever createResult returns
        // is what ends up cached.
        return RuneforgingNbtSupport.createResult(recipe, original.call(recipe),
                anvil.m_8020_(0), anvil.m_8020_(1));
    }
}
