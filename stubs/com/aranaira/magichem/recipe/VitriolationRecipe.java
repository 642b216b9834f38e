// Stand-in for MagiChem's VitriolationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class VitriolationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final ItemStack inputItem;
    private final ItemStack resultItem;
    private final int craftTicks;

    public VitriolationRecipe(ResourceLocation id, ItemStack inputItem, ItemStack resultItem, int craftTicks) {
        this.id = id;
        this.inputItem = inputItem;
        this.resultItem = resultItem;
        this.craftTicks = craftTicks;
    }

    public ItemStack getInputItem() { return inputItem; }
    public ItemStack getResultItem() { return resultItem; }
    // A recipe can yield only fluid; then it has no item result.
    public boolean hasResultItem() { return !resultItem.m_41619_(); }
    public int getCraftTicks() { return craftTicks; }

    public boolean m_5818_(SimpleContainer container, Level level) {
        return container.m_6643_() > 0 && container.m_8020_(0).m_41720_() == inputItem.m_41720_()
                && container.m_8020_(0).m_41613_() >= inputItem.m_41613_();
    }

    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return resultItem.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return resultItem; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<VitriolationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:vitriolation"; }
    }

    public static class Serializer implements RecipeSerializer<VitriolationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        public VitriolationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new VitriolationRecipe(id, RecipeData.stack(json, "inputItem"), RecipeData.stack(json, "resultItem"),
                    RecipeData.integer(json, "craftTicks", 1));
        }

        public VitriolationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            return new VitriolationRecipe(id, RecipeData.load(nbt.m_128469_("input")), RecipeData.load(nbt.m_128469_("result")),
                    nbt.m_128451_("craftTicks"));
        }

        public void m_6178_(FriendlyByteBuf buffer, VitriolationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("input", RecipeData.save(recipe.inputItem));
            nbt.m_128365_("result", RecipeData.save(recipe.resultItem));
            nbt.m_128405_("craftTicks", recipe.craftTicks);
            buffer.m_130079_(nbt);
        }
    }
}
