// Stand-in for the magic mod's MARecipeBase (that mod can't be had here): only what this mod uses.
package com.mna.recipes;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Shared base of the magic mod's recipes: an id, an output item id and its quantity. */
public abstract class MARecipeBase {
    private final ResourceLocation id;
    protected ResourceLocation output;
    protected int outputQuantity = 1;

    protected MARecipeBase(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    public int getOutputQuantity() { return outputQuantity; }

    public ItemStack getResultItem() {
        Item item = output == null ? null : ForgeRegistries.ITEMS.getValue(output);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, outputQuantity);
    }

    /** Reads "output" (an item id) and "quantity" (default 1), then the recipe's own fields. */
    public void parseJSON(JsonObject json) {
        if (json.has("output")) output = new ResourceLocation(json.get("output").getAsString());
        if (json.has("quantity")) outputQuantity = json.get("quantity").getAsInt();
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130085_(output == null ? new ResourceLocation("minecraft", "air") : output);
        buffer.m_130130_(outputQuantity);
    }

    public void read(FriendlyByteBuf buffer) {
        output = buffer.m_130281_();
        outputQuantity = buffer.m_130242_();
    }

    protected static ResourceLocation[] readIds(JsonObject json, String key) {
        if (!json.has(key)) return new ResourceLocation[0];
        var array = json.getAsJsonArray(key);
        ResourceLocation[] ids = new ResourceLocation[array.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = new ResourceLocation(array.get(i).getAsString());
        return ids;
    }

    protected static void writeIds(FriendlyByteBuf buffer, ResourceLocation[] ids) {
        buffer.m_130130_(ids.length);
        for (ResourceLocation id : ids) buffer.m_130085_(id);
    }

    protected static ResourceLocation[] readIds(FriendlyByteBuf buffer) {
        ResourceLocation[] ids = new ResourceLocation[buffer.m_130242_()];
        for (int i = 0; i < ids.length; i++) ids[i] = buffer.m_130281_();
        return ids;
    }
}
