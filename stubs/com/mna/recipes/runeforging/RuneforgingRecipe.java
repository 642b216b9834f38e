// Stand-in for the magic mod's RuneforgingRecipe (that mod can't be had here): only what this mod uses.
package com.mna.recipes.runeforging;

import com.google.gson.JsonObject;
import com.mna.recipes.MARecipeBase;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class RuneforgingRecipe extends MARecipeBase {
    private ResourceLocation patternResource;
    private ResourceLocation material;

    public RuneforgingRecipe(ResourceLocation id) { super(id); }

    public ResourceLocation getPatternResource() { return patternResource; }

    public ResourceLocation getMaterial() { return material; }

    @Override public void parseJSON(JsonObject json) {
        super.parseJSON(json);
        if (json.has("pattern")) patternResource = new ResourceLocation(json.get("pattern").getAsString());
        if (json.has("material")) material = new ResourceLocation(json.get("material").getAsString());
    }

    @Override public void write(FriendlyByteBuf buffer) {
        super.write(buffer);
        buffer.m_130085_(patternResource);
        buffer.m_130085_(material);
    }

    @Override public void read(FriendlyByteBuf buffer) {
        super.read(buffer);
        patternResource = buffer.m_130281_();
        material = buffer.m_130281_();
    }
}
