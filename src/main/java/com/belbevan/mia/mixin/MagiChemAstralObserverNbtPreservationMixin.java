/*
 * Routes both places where the astral observer reads an illumination recipe's result, per-phase
 * lumin processing and the regular tick, through RecipeNbtPreservation.transform. Each call uses
 * the observer's current item as the input and passes the extra key "magichemLumins", so both
 * paths build the finished item the same way.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.AstralObserverBlockEntity;
import com.aranaira.magichem.foundation.enums.LuminType;
import com.aranaira.magichem.recipe.IlluminationRecipe;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AstralObserverBlockEntity.class, priority = 1100, remap = false)
public class MagiChemAstralObserverNbtPreservationMixin {

    @WrapOperation(
            method = "processLuminsForPhase",
            at = @At(value = "INVOKE",
                    target = "Lcom/aranaira/magichem/recipe/IlluminationRecipe;getResultItem()Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack mia$preserveDebugCompletion(
            IlluminationRecipe recipe, Operation<ItemStack> original,
            AstralObserverBlockEntity observer, LuminType luminType) {
        // The wrapped method's own arguments follow the Operation, which gives access to the
        // observer whose item is used as the input.
        return RecipeNbtPreservation.transform(recipe, original.call(recipe),
                observer.getItem(), "magichemLumins");
    }

    @WrapOperation(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/aranaira/magichem/recipe/IlluminationRecipe;getResultItem()Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack mia$preserveNormalCompletion(
            IlluminationRecipe recipe, Operation<ItemStack> original,
            Level level, BlockPos pos,
            BlockState state,
            BlockEntity blockEntity) {
        // The static tick supplies a plain BlockEntity, so it is cast to reach getItem; the cast
        // relies on this tick being the observer's.
        AstralObserverBlockEntity observer = (AstralObserverBlockEntity) blockEntity;
        return RecipeNbtPreservation.transform(recipe, original.call(recipe),
                observer.getItem(), "magichemLumins");
    }
}
