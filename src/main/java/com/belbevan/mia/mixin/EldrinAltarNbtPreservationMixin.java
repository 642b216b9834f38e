/*
 * Swaps the EldrinAltarRecipe result item used in tickLogic_complete and copyCraftInputToLastCraft
 * for one built by RecipeNbtPreservation.transform from a matching collected item.
 * RecipeNbtPreservation.getSource gives the item to look for. A recipe without one, or an altar
 * holding that item in zero or several collected stacks, gets the plain result.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.compat.RecipeNbtPreservation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mna.blocks.tileentities.EldrinAltarTile;
import com.mna.recipes.eldrin.EldrinAltarRecipe;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = EldrinAltarTile.class, priority = 1100, remap = false)
public class EldrinAltarNbtPreservationMixin {

    @WrapOperation(
            method = {"tickLogic_complete", "copyCraftInputToLastCraft"},
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mna/recipes/eldrin/EldrinAltarRecipe;getResultItem()Lnet/minecraft/world/item/ItemStack;"
            )
    )
    private ItemStack mia$createPreservedOutput(EldrinAltarRecipe recipe, Operation<ItemStack> original) {
        ItemStack recipeOutput = original.call(recipe);
        Item expected = RecipeNbtPreservation.getSource(recipe);
        if (expected == null) {
            return recipeOutput;
        }

        EldrinAltarTile altar = (EldrinAltarTile) (Object) this;
        // f_41583_ is only the starting value. When no stack matches, occurrences stays 0 and
        // transform is never called with it.
        ItemStack source = ItemStack.f_41583_;
        int occurrences = 0;
        // Skips stacks for which m_41619_ is true and counts those whose m_41720_ is the expected
        // item by identity. source ends as the last match, so two matches give occurrences 2 and
        // the untransformed result.
        for (EldrinAltarTile.CollectedItem collected : altar.getCollectedItems()) {
            if (!collected.stack.m_41619_() && collected.stack.m_41720_() == expected) {
                source = collected.stack;
                occurrences++;
            }
        }
        // Only carry data over when the source item is unambiguous.
        return occurrences == 1 ? RecipeNbtPreservation.transform(recipe, recipeOutput, source) : recipeOutput;
    }
}
