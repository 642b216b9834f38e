/*
 * Converts summon entry recipes from datapack JSON and to and from the network buffer. JSON
 * loading checks every field and throws IllegalArgumentException naming the entry. The entity and
 * each ingredient must resolve in their registries, wisdom must be 0 to 4, the summon count 1 to
 * 64, and the ingredient list 1 to 4 long. Network reading applies the same ranges but logs a
 * warning and returns null instead of throwing. The read and write orders must stay in step.
 */
package com.belbevan.mia.recipe;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class SummonEntrySerializer implements RecipeSerializer<SummonEntryRecipe> {
    @Override
    public SummonEntryRecipe m_6729_(ResourceLocation id, JsonObject json) {
        // entity is required; an id with no registered entity type rejects the entry.
        String typeRaw = GsonHelper.m_13906_(json, "entity");
        ResourceLocation typeId = parseId(id, "entity", typeRaw);
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (entityType == null) {
            throw new IllegalArgumentException("Unresolved entity '" + typeRaw + "' in summon entry " + id);
        }
        // wisdom is required, unlike count, which defaults to 1.
        int wisdom = GsonHelper.m_13927_(json, "wisdom");
        if (wisdom < 0 || wisdom > 4) {
            throw new IllegalArgumentException(
                    "Unsupported wisdom " + wisdom + " in summon entry " + id + "; expected 0..4");
        }
        int summonCount = GsonHelper.m_13824_(json, "count", 1);
        if (summonCount < 1 || summonCount > 64) {
            throw new IllegalArgumentException("Unsupported count " + summonCount + " in summon entry " + id
                    + "; expected 1..64");
        }
        JsonArray array = GsonHelper.m_13933_(json, "ingredients");
        if (array.size() < 1 || array.size() > 4) {
            throw new IllegalArgumentException("Summon entry " + id + " must contain 1..4 ingredients, got "
                    + array.size());
        }
        NonNullList<ItemStack> ingredients = NonNullList.m_122779_();
        for (int index = 0; index < array.size(); index++) {
            // Each ingredient must be a JSON string; any other element kind throws.
            String component = GsonHelper.m_13805_(array.get(index), "ingredients[" + index + "]");
            ResourceLocation ingredientId = parseId(id, "ingredients[" + index + "]", component);
            Item item = ForgeRegistries.ITEMS.getValue(ingredientId);
            // Unknown ids and air both reject the entry; each ingredient becomes a single-item
            // stack.
            if (item == null || item == Items.f_41852_) {
                throw new IllegalArgumentException("Unresolved ingredient '" + component + "' in summon entry " + id);
            }
            ingredients.add(new ItemStack(item));
        }
        return new SummonEntryRecipe(id, entityType, wisdom, summonCount, ingredients);
    }

    /**
     * A malformed id gives null from the parse, which is reported with the field and the entry id.
     */
    private static ResourceLocation parseId(ResourceLocation recipeId, String field, String raw) {
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) {
            throw new IllegalArgumentException("Malformed " + field + " id '" + raw + "' in summon entry " + recipeId);
        }
        return id;
    }

    @Nullable
    @Override
    public SummonEntryRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
        // An unknown entity id resolves to null here and is rejected below, after the remaining
        // fields are read.
        ResourceLocation typeId = buf.m_130281_();
        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        int wisdom = buf.m_130242_();
        int summonCount = buf.m_130242_();
        int count = buf.m_130242_();
        NonNullList<ItemStack> ingredients = NonNullList.m_122779_();
        // All ingredient stacks are read before validation, so the whole entry is consumed from
        // the buffer.
        for (int i = 0; i < count; i++) ingredients.add(buf.m_130267_());
        // Same ranges as the JSON path; a failure is logged and the entry is dropped.
        if (entityType == null || count < 1 || count > 4 || wisdom < 0 || wisdom > 4
                || summonCount < 1 || summonCount > 64) {
            MnAIntegratedAdventures.LOGGER.warn("Rejected malformed network summon entry {}", id);
            return null;
        }
        return new SummonEntryRecipe(id, entityType, wisdom, summonCount, ingredients);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buf, SummonEntryRecipe recipe) {
        buf.m_130085_(recipe.getEntityId());
        buf.m_130130_(recipe.getWisdom());
        buf.m_130130_(recipe.getSummonCount());
        buf.m_130130_(recipe.getIngredientStacks().size());
        recipe.getIngredientStacks().forEach(buf::m_130055_);
    }
}
