/*
 * Swaps the coloring cauldron's result copy in tick for an NBT-aware result built by
 * MagiChemColorationNbtSupport. The plain copy is kept when the recipe for the cauldron's item is
 * not enhanced or when no template result is produced.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.ColoringCauldronBlockEntity;
import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.compat.MagiChemColorationNbtSupport;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ColoringCauldronBlockEntity.class, priority = 1100, remap = false)
public class MagiChemColoringCauldronNbtPreservationMixin {

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;copy()Lnet/minecraft/world/item/ItemStack;",
                    remap = true))
    private static ItemStack mia$createNbtAwareResult(
            ItemStack target, Operation<ItemStack> original,
            Level level, BlockPos pos,
            BlockState state,
            ColoringCauldronBlockEntity cauldron) {
        // The original copy is made first, so a plain fallback is always available.
        ItemStack baseResult = original.call(target);
        ItemStack source = cauldron.getItem();
        // The wrapped call only supplies the target stack, so the recipe is looked up again from
        // the cauldron's item, with false as the third argument.
        ColorationRecipe recipe =
                ColorationRecipe.getFilteredColorationRecipe(level, source, false);
        if (!MagiChemColorationNbtSupport.isEnhanced(recipe)) return baseResult;
        ItemStack result = MagiChemColorationNbtSupport.createResultForTemplate(
                recipe, source, target, baseResult);
        // A null from createResultForTemplate falls back to the plain copy instead of leaving the
        // result empty.
        return result == null ? baseResult : result;
    }
}
