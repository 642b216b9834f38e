/*
 * Links each recipe object to a source Item whose NBT carries over into its result. The link is
 * set from a "preserve_nbt" JSON entry through readOptionalSource and resolveItem, or restored on
 * the receiving side from a network tag or buffer. transform then uses it to merge the matching
 * input's NBT into a copy of the output. mergePreservingLists nests compounds and joins compatible
 * lists. The weakly keyed map lets an entry disappear once its recipe object is no longer
 * referenced.
 */
package com.belbevan.mia.compat;

import com.belbevan.mia.vowblade.VowbladeData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tracks which input item a recipe carries NBT over from, and merges that item's NBT into the
 * recipe result.
 */
public final class RecipeNbtPreservation {
    /**
     * Callers read this key either as an object holding an item id (readOptionalSource) or as a
     * plain boolean (readOptionalBoolean).
     */
    public static final String JSON_KEY = "preserve_nbt";
    public static final String NETWORK_KEY = "miaPreserveNbtSource";
    public static final String SAVED_INPUT_KEY = "mia:preserved_input";

    /**
     * Keys are held weakly, so a recipe is not kept alive by its entry. The wrapper synchronises
     * single put, get and containsKey calls.
     */
    private static final Map<Object, Item> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    private RecipeNbtPreservation() {
    }

    /**
     * Calling this again for the same recipe replaces the earlier source.
     */
    public static void setSource(Object recipe, Item source) {
        SOURCES.put(recipe, source);
    }

    public static boolean isEnabled(@Nullable Object recipe) {
        return recipe != null && SOURCES.containsKey(recipe);
    }

    @Nullable
    public static Item getSource(@Nullable Object recipe) {
        return recipe == null ? null : SOURCES.get(recipe);
    }

    /**
     * Returns null when the key is absent. Example: {"preserve_nbt":{"item":"minecraft:stick"}}
     * resolves to the stick item, while a string value or a missing "item" throws.
     */
    @Nullable
    public static Item readOptionalSource(JsonObject json, ResourceLocation recipeId) {
        if (!json.has(JSON_KEY)) {
            return null;
        }
        JsonElement element = json.get(JSON_KEY);
        if (!element.isJsonObject()) {
            throw error(recipeId, "'preserve_nbt' must be an object containing an 'item'");
        }
        JsonObject config = element.getAsJsonObject();
        if (!config.has("item") || !config.get("item").isJsonPrimitive()) {
            throw error(recipeId, "'preserve_nbt.item' must be a concrete item id");
        }
        return resolveItem(config.get("item").getAsString(), recipeId);
    }

    /**
     * A string such as "true" passes the primitive check but fails the boolean one, so it throws.
     */
    public static boolean readOptionalBoolean(JsonObject json, ResourceLocation recipeId) {
        if (!json.has(JSON_KEY)) {
            return false;
        }
        JsonElement element = json.get(JSON_KEY);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw error(recipeId, "'preserve_nbt' must be a boolean");
        }
        return element.getAsBoolean();
    }

    public static Item resolveItem(String id, ResourceLocation recipeId) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Item item = location == null ? null : ForgeRegistries.ITEMS.getValue(location);
        // Both checks are made because a registry lookup can hand back a default item for an id it
        // does not hold; requiring containsKey rejects such ids.
        if (item == null || !ForgeRegistries.ITEMS.containsKey(location)) {
            throw error(recipeId, "unknown preserve_nbt item '" + id + "'");
        }
        return item;
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw error(...) and the
     * compiler sees the branch end.
     */
    public static JsonSyntaxException error(ResourceLocation recipeId, String message) {
        return new JsonSyntaxException("Invalid NBT-preserving recipe '" + recipeId + "': " + message);
    }

    public static void writeNetworkTag(Object recipe, CompoundTag tag) {
        Item source = getSource(recipe);
        // Nothing is written for a recipe without a source, or for one whose item has no registry
        // key, and readNetworkTag then sets no source.
        if (source != null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(source);
            if (id != null) {
                tag.m_128359_(NETWORK_KEY, id.toString());
            }
        }
    }

    public static void readNetworkTag(Object recipe, CompoundTag tag) {
        // 8 is the string tag type id
        if (!tag.m_128425_(NETWORK_KEY, 8)) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(NETWORK_KEY));
        Item source = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // An unknown id is dropped silently, leaving the recipe with no source.
        if (source != null && ForgeRegistries.ITEMS.containsKey(id)) {
            setSource(recipe, source);
        }
    }

    public static void writeNetworkBuffer(FriendlyByteBuf buffer, Object recipe) {
        Item source = getSource(recipe);
        // The flag comes before the id, and readNetworkBuffer must read them in the same order.
        buffer.writeBoolean(source != null);
        if (source != null) {
            buffer.m_130085_(ForgeRegistries.ITEMS.getKey(source));
        }
    }

    public static void readNetworkBuffer(FriendlyByteBuf buffer, Object recipe) {
        if (!buffer.readBoolean()) {
            return;
        }
        // The id is always read when the flag is set, even if it turns out unknown, so the buffer
        // stays aligned for whatever is read next.
        ResourceLocation id = buffer.m_130281_();
        Item source = ForgeRegistries.ITEMS.getValue(id);
        if (source != null) {
            setSource(recipe, source);
        }
    }

    /**
     * Copies the recipe output. When the given stack is the recipe's preserved source item, the
     * result takes the source's NBT, merged with the recipe NBT and without the transient keys.
     * Otherwise only the transient keys are removed from the copied output.
     */
    public static ItemStack transform(
        Object recipe,
        ItemStack recipeOutput,
        ItemStack possibleSource,
        String... transientKeys
    ) {
        ItemStack result = recipeOutput.m_41777_();
        Item expectedSource = getSource(recipe);
        // Covers a recipe with no source, the m_41619_ case and an item other than the expected
        // one; all three fall back to copying the output with transient keys removed.
        if (expectedSource == null
            || possibleSource.m_41619_()
            || possibleSource.m_41720_() != expectedSource) {
            removeTransientKeys(result, transientKeys);
            return result;
        }

        CompoundTag recipeNbt = result.m_41783_() == null ? null : result.m_41783_().m_6426_();
        // The source tag is the base and the recipe tag is merged over it, so recipe values win on
        // conflicts. Example: source {Damage:5,Tags:["a"]} and recipe {Damage:0,Tags:["b"]} give
        // {Damage:0,Tags:["a","b"]}.
        CompoundTag merged = possibleSource.m_41783_() == null
            ? new CompoundTag()
            : possibleSource.m_41783_().m_6426_();
        if (recipeNbt != null) {
            mergePreservingLists(merged, recipeNbt);
        }
        // Transient keys are removed after merging, so they are dropped whether they came from the
        // source or from the recipe.
        for (String key : transientKeys) {
            merged.m_128473_(key);
        }
        // Vowblade data is always carried over from the source, even when listed as transient.
        if (VowbladeData.read(possibleSource) != null) {
            merged.m_128365_("mia_vowblade", possibleSource.m_41783_().m_128469_("mia_vowblade").m_6426_());
        }
        // An empty merged tag clears the result's tag rather than leaving an empty compound.
        result.m_41751_(merged.m_128456_() ? null : merged);
        return result;
    }

    /**
     * Works in place on the stack's own tag and clears the tag when nothing is left.
     */
    private static void removeTransientKeys(ItemStack stack, String... transientKeys) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        for (String key : transientKeys) {
            tag.m_128473_(key);
        }
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    /**
     * Modifies target in place. Nested compounds are merged recursively. A list pair counts as
     * compatible when either list is empty or their m_7264_ values match, and then its elements
     * are merged. Any other recipe value replaces the target's entry with a copy.
     */
    private static void mergePreservingLists(CompoundTag target, CompoundTag patch) {
        for (String key : patch.m_128431_()) {
            Tag recipeValue = patch.m_128423_(key);
            Tag sourceValue = target.m_128423_(key);
            if (recipeValue instanceof CompoundTag recipeCompound
                && sourceValue instanceof CompoundTag sourceCompound) {
                mergePreservingLists(sourceCompound, recipeCompound);
            } else if (recipeValue instanceof ListTag recipeList
                && sourceValue instanceof ListTag sourceList
                && (sourceList.isEmpty()
                    || recipeList.isEmpty()
                    || sourceList.m_7264_() == recipeList.m_7264_())) {
                // Compatible lists are merged by appending only the elements the source lacks.
                mergePreservingLists(sourceList, recipeList);
            } else if (recipeValue != null) {
                target.m_128365_(key, recipeValue.m_6426_());
            }
        }
    }

    /**
     * Appends copies of patch elements that no target element equals, keeping target's order
     * first. Because target grows while patch is scanned, a value repeated within patch is added
     * only once.
     */
    private static void mergePreservingLists(ListTag target, ListTag patch) {
        for (Tag patchValue : patch) {
            boolean present = false;
            for (Tag targetValue : target) {
                if (Objects.equals(targetValue, patchValue)) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                target.add(patchValue.m_6426_());
            }
        }
    }

    /**
     * Returns a copy of the stack with a count of one.
     */
    public static ItemStack copyOne(ItemStack source) {
        ItemStack result = source.m_41777_();
        result.m_41764_(1);
        return result;
    }
}
