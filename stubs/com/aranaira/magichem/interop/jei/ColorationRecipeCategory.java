// Stand-in for MagiChem's ColorationRecipeCategory, its JEI page (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.interop.jei;

import com.aranaira.magichem.foundation.Triplet;
import com.aranaira.magichem.recipe.ColorationRecipe;
import java.util.EnumMap;
import java.util.Map;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector2i;

public class ColorationRecipeCategory {
    // Per colour: (shown dye, output slot position, input slot position), on a four-wide grid.
    public static final Map<DyeColor, Triplet<ItemStack, Vector2i, Vector2i>> colorAndPosData = new EnumMap<>(DyeColor.class);

    static {
        for (DyeColor color : DyeColor.values()) {
            int column = color.ordinal() % 4, row = color.ordinal() / 4;
            colorAndPosData.put(color, new Triplet<>(ItemStack.f_41583_, new Vector2i(93 + column * 18, 6 + row * 18),
                    new Vector2i(5 + column * 18, 6 + row * 18)));
        }
    }

    public void setRecipe(IRecipeLayoutBuilder builder, ColorationRecipe recipe, IFocusGroup focuses) {
        for (Map.Entry<DyeColor, ItemStack> entry : recipe.getResultsAsMap(false).entrySet()) {
            Triplet<ItemStack, Vector2i, Vector2i> positions = colorAndPosData.get(entry.getKey());
            builder.addSlot(RecipeIngredientRole.INPUT, positions.getThird().x, positions.getThird().y).addItemStack(entry.getValue());
            builder.addSlot(RecipeIngredientRole.OUTPUT, positions.getSecond().x, positions.getSecond().y).addItemStack(entry.getValue());
        }
        builder.addSlot(RecipeIngredientRole.INPUT, 65, 154).addItemStack(recipe.getColorlessDefault());
    }
}
