// Stand-in for MagiChem's ColorationRecipe (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class ColorationRecipe implements Recipe<SimpleContainer> {
    private final ResourceLocation id;
    private final ItemStack colorlessDefault;
    private final Map<DyeColor, ItemStack> outputs;
    private final int chargeUsage;
    private final boolean validOnCauldron;
    private final boolean validOnVariegator;

    public ColorationRecipe(ResourceLocation id, ItemStack colorlessDefault, Map<DyeColor, ItemStack> outputs,
                            int chargeUsage, boolean validOnCauldron, boolean validOnVariegator) {
        this.id = id;
        this.colorlessDefault = colorlessDefault;
        this.outputs = outputs;
        this.chargeUsage = chargeUsage;
        this.validOnCauldron = validOnCauldron;
        this.validOnVariegator = validOnVariegator;
    }

    public ItemStack getColorlessDefault() { return colorlessDefault; }

    // With copy set, the map and its stacks are copies.
    public Map<DyeColor, ItemStack> getResultsAsMap(boolean copy) {
        if (!copy) return outputs;
        Map<DyeColor, ItemStack> copies = new EnumMap<>(DyeColor.class);
        outputs.forEach((color, stack) -> copies.put(color, stack.m_41777_()));
        return copies;
    }

    public int getChargeUsage() { return chargeUsage; }
    public boolean isValidOnCauldron() { return validOnCauldron; }
    public boolean isValidOnVariegator() { return validOnVariegator; }

    // The recipe whose colorless or colored outputs include the queried item.
    public static ColorationRecipe getColorationRecipe(Level level, ItemStack query) {
        for (ColorationRecipe recipe : level.m_7465_().m_44013_(Type.INSTANCE))
            if (recipe.produces(query)) return recipe;
        return null;
    }

    public static ColorationRecipe getFilteredColorationRecipe(Level level, ItemStack query, boolean filterForVariegator) {
        for (ColorationRecipe recipe : level.m_7465_().m_44013_(Type.INSTANCE))
            if ((filterForVariegator ? recipe.validOnVariegator : recipe.validOnCauldron) && recipe.produces(query)) return recipe;
        return null;
    }

    private boolean produces(ItemStack query) {
        if (colorlessDefault.m_41720_() == query.m_41720_()) return true;
        for (ItemStack stack : outputs.values()) if (stack.m_41720_() == query.m_41720_()) return true;
        return false;
    }

    public boolean m_5818_(SimpleContainer container, Level level) {
        return container.m_6643_() > 0 && produces(container.m_8020_(0));
    }

    public ItemStack m_5874_(SimpleContainer container, RegistryAccess access) { return colorlessDefault.m_41777_(); }
    public boolean m_8004_(int width, int height) { return true; }
    public ItemStack m_8043_(RegistryAccess access) { return colorlessDefault; }
    public ResourceLocation m_6423_() { return id; }
    public RecipeSerializer<?> m_7707_() { return Serializer.INSTANCE; }
    public RecipeType<?> m_6671_() { return Type.INSTANCE; }

    public static class Type implements RecipeType<ColorationRecipe> {
        public static final Type INSTANCE = new Type();
        @Override public String toString() { return "magichem:coloration"; }
    }

    public static class Serializer implements RecipeSerializer<ColorationRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        // {"colorless_default": item, "outputs": [{"color": "red", "item": ..., "count": n}], "charge_usage": n,
        //  "valid_on_cauldron": bool, "valid_on_variegator": bool}
        public ColorationRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<DyeColor, ItemStack> outputs = new EnumMap<>(DyeColor.class);
            for (JsonElement element : json.getAsJsonArray("outputs")) {
                JsonObject wrapper = new JsonObject();
                wrapper.add("o", element);
                DyeColor color = DyeColor.m_41057_(element.getAsJsonObject().get("color").getAsString(), null);
                if (color != null) outputs.put(color, RecipeData.stack(wrapper, "o"));
            }
            return new ColorationRecipe(id, RecipeData.stack(json, "colorless_default"), outputs,
                    RecipeData.integer(json, "charge_usage", 1),
                    !json.has("valid_on_cauldron") || json.get("valid_on_cauldron").getAsBoolean(),
                    !json.has("valid_on_variegator") || json.get("valid_on_variegator").getAsBoolean());
        }

        public ColorationRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            CompoundTag nbt = buffer.m_130260_();
            Map<DyeColor, ItemStack> outputs = new EnumMap<>(DyeColor.class);
            CompoundTag outputTag = nbt.m_128469_("outputs");
            for (DyeColor color : DyeColor.values())
                if (outputTag.m_128441_(color.name())) outputs.put(color, RecipeData.load(outputTag.m_128469_(color.name())));
            return new ColorationRecipe(id, RecipeData.load(nbt.m_128469_("colorless")), outputs, nbt.m_128451_("chargeUsage"),
                    nbt.m_128471_("cauldron"), nbt.m_128471_("variegator"));
        }

        public void m_6178_(FriendlyByteBuf buffer, ColorationRecipe recipe) {
            CompoundTag nbt = new CompoundTag();
            nbt.m_128365_("colorless", RecipeData.save(recipe.colorlessDefault));
            CompoundTag outputTag = new CompoundTag();
            recipe.outputs.forEach((color, stack) -> outputTag.m_128365_(color.name(), RecipeData.save(stack)));
            nbt.m_128365_("outputs", outputTag);
            nbt.m_128405_("chargeUsage", recipe.chargeUsage);
            nbt.m_128379_("cauldron", recipe.validOnCauldron);
            nbt.m_128379_("variegator", recipe.validOnVariegator);
            buffer.m_130079_(nbt);
        }
    }
}
