// Stand-in for the magic mod's EldrinAltarRecipeSerializer (that mod can't be had here): only what this mod uses.
package com.mna.recipes.eldrin;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class EldrinAltarRecipeSerializer {
    protected EldrinAltarRecipe readExtra(ResourceLocation id, JsonObject json) {
        EldrinAltarRecipe recipe = new EldrinAltarRecipe(id);
        recipe.parseJSON(json);
        return recipe;
    }

    protected EldrinAltarRecipe readExtra(ResourceLocation id, FriendlyByteBuf buffer) {
        EldrinAltarRecipe recipe = new EldrinAltarRecipe(id);
        recipe.read(buffer);
        return recipe;
    }

    protected void writeExtra(FriendlyByteBuf buffer, EldrinAltarRecipe recipe) { recipe.write(buffer); }
}
