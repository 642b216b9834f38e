// Stand-in for the magic mod's EldrinAltarRecipe (that mod can't be had here): only what this mod uses.
package com.mna.recipes.eldrin;

import com.google.gson.JsonObject;
import com.mna.recipes.MARecipeBase;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class EldrinAltarRecipe extends MARecipeBase {
    private ResourceLocation[] requiredItems = new ResourceLocation[0];

    public EldrinAltarRecipe(ResourceLocation id) { super(id); }

    public ResourceLocation[] getRequiredItems() { return requiredItems; }

    @Override public void parseJSON(JsonObject json) {
        super.parseJSON(json);
        requiredItems = readIds(json, "items");
    }

    @Override public void write(FriendlyByteBuf buffer) { super.write(buffer); writeIds(buffer, requiredItems); }

    @Override public void read(FriendlyByteBuf buffer) { super.read(buffer); requiredItems = readIds(buffer); }
}
