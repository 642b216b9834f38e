/*
 * Makes the acid basin's crafted output pass through RecipeNbtPreservation.transform together with
 * the basin's current input item. It also adds a check to canCraftItem that refuses a craft when
 * the transformed result cannot join the stack already in the output slot.
 */
package com.belbevan.mia.mixin;

import com.aranaira.magichem.block.entity.AcidBasinBlockEntity;
import com.aranaira.magichem.recipe.VitriolationRecipe;
import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AcidBasinBlockEntity.class, priority = 1100, remap = false)
public abstract class MagiChemAcidBasinNbtPreservationMixin {

    /**
     * The basin's selected recipe, read by both injections; it may be null, which the capacity
     * check tests for.
     */
    @Shadow private VitriolationRecipe recipe;

    @WrapOperation(
            method = "craftItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/ItemStack;copy()Lnet/minecraft/world/item/ItemStack;",
                    remap = true))
    private ItemStack mia$createPreservedOutput(ItemStack recipeOutput, Operation<ItemStack> original) {
        AcidBasinBlockEntity basin = (AcidBasinBlockEntity) (Object) this;
        // The copy made by the original call is handed to transform with the basin's input, and
        // whatever transform returns becomes the crafted output.
        return RecipeNbtPreservation.transform(recipe, original.call(recipeOutput), basin.getInputItem());
    }

    @Inject(method = "canCraftItem", at = @At("RETURN"), cancellable = true)
    private void mia$requireCompatiblePreservedOutput(CallbackInfoReturnable<Boolean> cir) {
        // The extra check runs only when the original answer was true and a recipe is set, and
        // either preservation is enabled or m_41782_ holds for the recipe result; otherwise the
        // original answer stands.
        if (!cir.getReturnValue() || recipe == null
                || (!RecipeNbtPreservation.isEnabled(recipe) && !recipe.getResultItem().m_41782_())) return;
        AcidBasinBlockEntity basin = (AcidBasinBlockEntity) (Object) this;
        ItemStack existing = basin.getOutputItem();
        // When m_41619_ holds for the output slot, any result fits, so the original answer is
        // kept.
        if (existing.m_41619_()) return;
        ItemStack result = RecipeNbtPreservation.transform(
                recipe, recipe.getResultItem(), basin.getInputItem());
        // Refuses when m_150942_ rejects the pair, or when the counts exceed m_41741_; e.g. 60
        // existing plus 8 against a limit of 64 gives 68 and returns false.
        if (!ItemStack.m_150942_(existing, result)
                || existing.m_41613_() + result.m_41613_() > existing.m_41741_()) {
            cir.setReturnValue(false);
        }
    }
}
