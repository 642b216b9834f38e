/*
 * Lets runeforging recipe JSON give its output as an object holding an item id and optional
 * "data", alongside a "preserve_nbt" source. normalizeForMnA gives MnA's parser a plain item-id
 * output, while readJson reads the original JSON. readJson stores the data tag and checks that the
 * source occurs once among the inputs before it records it. writeNetwork and readNetwork carry
 * both values in one compound. createResult applies the stored tag to the result and then merges
 * in the source input's NBT.
 */
package com.belbevan.mia.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mna.recipes.runeforging.RuneforgingRecipe;
import com.mna.tools.NBTUtilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class RuneforgingNbtSupport {
    /**
     * Weakly keyed by recipe instance and holding copies of the data tags, so callers' tags are
     * never stored directly.
     */
    private static final Map<RuneforgingRecipe, CompoundTag> OUTPUT_TAGS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RuneforgingNbtSupport() {
    }

    /**
     * Replaces an object-form output with its plain item id so MnA's parser accepts it. The
     * output data is read separately in readJson.
     */
    public static JsonObject normalizeForMnA(JsonObject json) {
        JsonElement output = json.get("output");
        // A plain string output needs no change and is returned as given.
        if (output == null || !output.isJsonObject()) {
            return json;
        }
        // The copy is edited, so the caller's JSON keeps its object form for readJson;
        // {"output":{"item":"a:b","data":{}}} becomes {"output":"a:b"}.
        JsonObject result = json.deepCopy();
        JsonObject object = output.getAsJsonObject();
        if (!object.has("item") || !object.get("item").isJsonPrimitive()) {
            return json;
        }
        result.addProperty("output", object.get("item").getAsString());
        return result;
    }

    public static void readJson(RuneforgingRecipe recipe, JsonObject json, ResourceLocation id) {
        JsonElement output = json.get("output");
        if (output != null && output.isJsonObject()) {
            JsonObject object = output.getAsJsonObject();
            // A malformed output object is returned unchanged by normalizeForMnA, but here it is
            // rejected.
            if (!object.has("item") || !object.get("item").isJsonPrimitive()) {
                throw RecipeNbtPreservation.error(id, "runeforging output object must contain an item id");
            }
            if (object.has("data")) {
                if (!object.get("data").isJsonObject()) {
                    throw RecipeNbtPreservation.error(id, "runeforging output.data must be an object");
                }
                setOutputTag(recipe, NBTUtilities.fromJSON(object.getAsJsonObject("data")));
            }
        }

        Item source = RecipeNbtPreservation.readOptionalSource(json, id);
        if (source == null) {
            return;
        }
        // The source item must identify exactly one of the two inputs.
        ResourceLocation sourceId = ForgeRegistries.ITEMS.getKey(source);
        int occurrences = 0;
        if (sourceId.equals(recipe.getPatternResource())) {
            occurrences++;
        }
        if (sourceId.equals(recipe.getMaterial())) {
            occurrences++;
        }
        if (occurrences != 1) {
            throw RecipeNbtPreservation.error(
                id,
                "preserve_nbt.item must occur exactly once across pattern and material"
            );
        }
        // The source is recorded only after both checks pass, so a rejected recipe keeps no link.
        if (recipe.getOutputQuantity() != 1) {
            throw RecipeNbtPreservation.error(id, "runeforging output_quantity must be exactly one");
        }
        RecipeNbtPreservation.setSource(recipe, source);
    }

    public static void writeNetwork(FriendlyByteBuf buffer, RuneforgingRecipe recipe) {
        // A compound is always written, even an empty one, so readNetwork can always read one.
        CompoundTag tag = new CompoundTag();
        RecipeNbtPreservation.writeNetworkTag(recipe, tag);
        CompoundTag output = getOutputTag(recipe);
        if (output != null) {
            tag.m_128365_("outputNbt", output.m_6426_());
        }
        buffer.m_130079_(tag);
    }

    public static void readNetwork(FriendlyByteBuf buffer, RuneforgingRecipe recipe) {
        CompoundTag tag = buffer.m_130260_();
        if (tag == null) {
            return;
        }
        // Sets the source link from the same compound that holds outputNbt, so the two values
        // travel together.
        RecipeNbtPreservation.readNetworkTag(recipe, tag);
        // 10 is the compound tag type id
        if (tag.m_128425_("outputNbt", 10)) {
            setOutputTag(recipe, tag.m_128469_("outputNbt"));
        }
    }

    public static ItemStack createResult(
        RuneforgingRecipe recipe,
        ItemStack baseResult,
        ItemStack pattern,
        ItemStack material
    ) {
        // No copy is taken here, so the stored tag is set on the caller's baseResult itself.
        ItemStack result = baseResult;
        CompoundTag outputTag = getOutputTag(recipe);
        if (outputTag != null) {
            result.m_41751_(outputTag.m_6426_());
        }
        Item expected = RecipeNbtPreservation.getSource(recipe);
        if (expected == null) {
            return result;
        }
        // Pattern is checked before material; if neither holds the expected item, f_41583_ is
        // passed as the source instead.
        ItemStack source = pattern.m_41720_() == expected ? pattern
            : material.m_41720_() == expected ? material
            : ItemStack.f_41583_;
        // No transient keys are passed, so nothing is stripped from the merged tag.
        return RecipeNbtPreservation.transform(recipe, result, source);
    }

    private static void setOutputTag(RuneforgingRecipe recipe, CompoundTag tag) {
        OUTPUT_TAGS.put(recipe, tag.m_6426_());
    }

    @Nullable
    private static CompoundTag getOutputTag(RuneforgingRecipe recipe) {
        // Returns the stored tag itself; writeNetwork and createResult copy it before use.
        return OUTPUT_TAGS.get(recipe);
    }
}
