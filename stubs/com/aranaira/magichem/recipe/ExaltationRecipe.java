// Stand-in for MagiChem's ExaltationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class ExaltationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final Item itemType;
    private final int itemsRequired;
    private final ItemStack result;

    public ExaltationRecipe(ResourceLocation id, Item itemType, int itemsRequired, ItemStack result) {
        this.id = id;
        this.itemType = itemType;
        this.itemsRequired = itemsRequired;
        this.result = result;
    }

    public Item getItemType() { return itemType; }
    public int getItemsRequired() { return itemsRequired; }
    public ItemStack getResult() { return result; }
    public ItemStack getResultItem() { return result; }

    public boolean m_5818_(SimpleContainer container, Level level) {
        int found = 0;
        for (int i = 0; i < container.m_6643_(); i++)
            if (container.m_8020_(i).m_41720_() == itemType) found += container.m_8020_(i).m_41613_();
        return found >= itemsRequired;
    }

    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return result.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return result; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<ExaltationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:exaltation"; }
    }

    public static class Serializer implements RecipeSerializer<ExaltationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        public ExaltationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new ExaltationRecipe(id, RecipeData.item(json.get("item_type").getAsString()),
                    RecipeData.integer(json, "items_required", 1), RecipeData.stack(json, "result"));
        }

        public ExaltationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            return new ExaltationRecipe(id, RecipeData.load(nbt.m_128469_("itemType")).m_41720_(),
                    nbt.m_128451_("itemsRequired"), RecipeData.load(nbt.m_128469_("result")));
        }

        public void m_6178_(FriendlyByteBuf buffer, ExaltationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("itemType", RecipeData.save(new ItemStack(recipe.itemType)));
            nbt.m_128405_("itemsRequired", recipe.itemsRequired);
            nbt.m_128365_("result", RecipeData.save(recipe.result));
            buffer.m_130079_(nbt);
        }
    }
}
