// Stand-in for MagiChem's FulminationRecipe (that mod can't be had here): only what this mod uses.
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

public class FulminationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final ItemStack input;
    private final ItemStack result;

    public FulminationRecipe(ResourceLocation id, ItemStack input, ItemStack result) {
        this.id = id;
        this.input = input;
        this.result = result;
    }

    public ItemStack getInput() { return input; }
    public ItemStack getResult() { return result; }

    public static FulminationRecipe getFulminationRecipe(Level level, Item query) {
        if (level == null) return null;
        for (FulminationRecipe recipe : level.m_7465_().m_44013_(Type.INSTANCE))
            if (recipe.input.m_41720_() == query) return recipe;
        return null;
    }

    public boolean m_5818_(SimpleContainer container, Level level) {
        return container.m_6643_() > 0 && container.m_8020_(0).m_41720_() == input.m_41720_();
    }

    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return result.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return result; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<FulminationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:fulmination"; }
    }

    public static class Serializer implements RecipeSerializer<FulminationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        public FulminationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new FulminationRecipe(id, RecipeData.stack(json, "input"), RecipeData.stack(json, "result"));
        }

        public FulminationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            return new FulminationRecipe(id, RecipeData.load(nbt.m_128469_("input")), RecipeData.load(nbt.m_128469_("result")));
        }

        public void m_6178_(FriendlyByteBuf buffer, FulminationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("input", RecipeData.save(recipe.input));
            nbt.m_128365_("result", RecipeData.save(recipe.result));
            buffer.m_130079_(nbt);
        }
    }
}
