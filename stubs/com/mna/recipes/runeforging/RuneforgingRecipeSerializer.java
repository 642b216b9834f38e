// Stand-in for the magic mod's RuneforgingRecipeSerializer (that mod can't be had here): only what this mod uses.
package com.mna.recipes.runeforging;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class RuneforgingRecipeSerializer {
    protected RuneforgingRecipe readExtra(ResourceLocation id, JsonObject json) {
        RuneforgingRecipe recipe = new RuneforgingRecipe(id);
        recipe.parseJSON(json);
        return recipe;
    }

    protected RuneforgingRecipe readExtra(ResourceLocation id, FriendlyByteBuf buffer) {
        RuneforgingRecipe recipe = new RuneforgingRecipe(id);
        recipe.read(buffer);
        return recipe;
    }

    protected void writeExtra(FriendlyByteBuf buffer, RuneforgingRecipe recipe) { recipe.write(buffer); }
}
