// Stand-in for MagiChem's IlluminationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.aranaira.magichem.foundation.enums.LuminType;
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

public class IlluminationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final ItemStack inputItem;
    private final ItemStack resultItem;
    private final LuminType luminType;
    private final int craftTime;

    public IlluminationRecipe(ResourceLocation id, ItemStack inputItem, ItemStack resultItem, LuminType luminType, int craftTime) {
        this.id = id;
        this.inputItem = inputItem;
        this.resultItem = resultItem;
        this.luminType = luminType;
        this.craftTime = craftTime;
    }

    public ItemStack getInputItem() { return inputItem; }
    public ItemStack getResultItem() { return resultItem; }
    public LuminType getLuminType() { return luminType; }
    public int getCraftTime() { return craftTime; }

    public boolean m_5818_(SimpleContainer container, Level level) {
        return container.m_6643_() > 0 && container.m_8020_(0).m_41720_() == inputItem.m_41720_();
    }

    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return resultItem.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return resultItem; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<IlluminationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:illumination"; }
    }

    public static class Serializer implements RecipeSerializer<IlluminationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        public IlluminationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new IlluminationRecipe(id, RecipeData.stack(json, "input"), RecipeData.stack(json, "result"),
                    LuminType.valueOf(json.get("lumin_type").getAsString().toUpperCase(java.util.Locale.ROOT)),
                    RecipeData.integer(json, "craft_time", 1));
        }

        public IlluminationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            return new IlluminationRecipe(id, RecipeData.load(nbt.m_128469_("input")), RecipeData.load(nbt.m_128469_("result")),
                    LuminType.values()[nbt.m_128451_("luminType")], nbt.m_128451_("craftTime"));
        }

        public void m_6178_(FriendlyByteBuf buffer, IlluminationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("input", RecipeData.save(recipe.inputItem));
            nbt.m_128365_("result", RecipeData.save(recipe.resultItem));
            nbt.m_128405_("luminType", recipe.luminType.ordinal());
            nbt.m_128405_("craftTime", recipe.craftTime);
            buffer.m_130079_(nbt);
        }
    }
}
