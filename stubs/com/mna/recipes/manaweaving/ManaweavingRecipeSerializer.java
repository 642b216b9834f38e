// Stand-in for the magic mod's ManaweavingRecipeSerializer (that mod can't be had here): only what this mod uses.
package com.mna.recipes.manaweaving;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ManaweavingRecipeSerializer {
    protected ManaweavingRecipe readExtra(ResourceLocation id, JsonObject json) {
        ManaweavingRecipe recipe = new ManaweavingRecipe(id);
        recipe.parseJSON(json);
        return recipe;
    }

    protected ManaweavingRecipe readExtra(ResourceLocation id, FriendlyByteBuf buffer) {
        ManaweavingRecipe recipe = new ManaweavingRecipe(id);
        recipe.read(buffer);
        return recipe;
    }

    protected void writeExtra(FriendlyByteBuf buffer, ManaweavingRecipe recipe) { recipe.write(buffer); }
}
