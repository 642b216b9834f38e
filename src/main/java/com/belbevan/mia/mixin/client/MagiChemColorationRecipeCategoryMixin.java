/*
 * Replaces MagiChem's JEI layout for coloration recipes that MagiChemColorationNbtSupport marks as
 * enhanced. Other recipes fall through to the original setRecipe. For enhanced ones, it places an
 * NBT-aware display stack for each dye color and an optional colorless stack. It then cancels the
 * original layout.
 */
package com.belbevan.mia.mixin.client;

import com.aranaira.magichem.foundation.Triplet;
import com.aranaira.magichem.interop.jei.ColorationRecipeCategory;
import com.aranaira.magichem.recipe.ColorationRecipe;
import com.belbevan.mia.compat.MagiChemColorationNbtSupport;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2i;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ColorationRecipeCategory.class, remap = false)
public class MagiChemColorationRecipeCategoryMixin {
    @Inject(method = "setRecipe", at = @At("HEAD"), cancellable = true)
    private void mia$showNbtAwareStates(IRecipeLayoutBuilder builder, ColorationRecipe recipe, IFocusGroup focuses, CallbackInfo ci) {
        // A non-enhanced recipe returns before cancel, so MagiChem's own layout builds it
        // unchanged.
        if (!MagiChemColorationNbtSupport.isEnhanced(recipe)) {
            return;
        }

        for (DyeColor color : DyeColor.values()) {
            Triplet<ItemStack, Vector2i, Vector2i> positions = ColorationRecipeCategory.colorAndPosData.get(color);
            ItemStack display = MagiChemColorationNbtSupport.getDisplayStack(recipe, color);
            // A color is skipped when it has no layout entry or when m_41619_ is true for its
            // display stack.
            if (positions == null || display.m_41619_()) {
                continue;
            }

            // The third element of the layout triplet gives the input position used for both
            // slots.
            Vector2i input = positions.getThird();
            builder.addSlot(RecipeIngredientRole.INPUT, input.x, input.y).addItemStack(display);

            // Output slot is placed far off-screen so it stays hidden
            builder.addSlot(RecipeIngredientRole.OUTPUT, input.x, input.y - 360000).addItemStack(display);
        }

        // The colorless slot is added only when the recipe has no colorless alias.
        if (MagiChemColorationNbtSupport.getColorlessAlias(recipe) == null) {
            ItemStack colorlessDisplay = MagiChemColorationNbtSupport.getDisplayStack(recipe, null);
            builder.addSlot(RecipeIngredientRole.INPUT, 65, 154).addItemStack(colorlessDisplay);
            // This uses the same hiding offset: 154 - 360000 = -359846, directly below the input
            // at (65, 154).
            builder.addSlot(RecipeIngredientRole.OUTPUT, 65, -359846).addItemStack(colorlessDisplay);
        }

        // Cancelling stops the original setRecipe from adding a second set of slots.
        ci.cancel();
    }
}
