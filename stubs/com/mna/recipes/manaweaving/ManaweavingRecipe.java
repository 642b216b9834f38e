// Stand-in for the magic mod's ManaweavingRecipe (that mod can't be had here): only what this mod uses.
package com.mna.recipes.manaweaving;

import com.google.gson.JsonObject;
import com.mna.recipes.MARecipeBase;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class ManaweavingRecipe extends MARecipeBase {
    private ResourceLocation[] requiredItems = new ResourceLocation[0];
    private boolean copyNBT;

    public ManaweavingRecipe(ResourceLocation id) { super(id); }

    public ResourceLocation[] getRequiredItems() { return requiredItems; }

    public boolean getCopyNBT() { return copyNBT; }

    @Override public void parseJSON(JsonObject json) {
        super.parseJSON(json);
        requiredItems = readIds(json, "items");
        copyNBT = json.has("copy_nbt") && json.get("copy_nbt").getAsBoolean();
    }

    @Override public void write(FriendlyByteBuf buffer) { super.write(buffer); writeIds(buffer, requiredItems); buffer.writeBoolean(copyNBT); }

    @Override public void read(FriendlyByteBuf buffer) { super.read(buffer); requiredItems = readIds(buffer); copyNBT = buffer.readBoolean(); }
}
