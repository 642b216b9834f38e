/*
 * Builds ResonantHeartRecipe objects from datapack JSON and moves them between server and client
 * through a packet buffer. The JSON path validates strictly and throws IllegalArgumentException
 * naming the recipe id and field. The network path mirrors the write order field by field and
 * returns null if a received materia item or operation cannot be resolved. parseSpec and parseId
 * are shared across the sword, ingredient, materia and attribute parsing, and several JSON keys
 * accept aliases. The read order in m_8005_ must stay identical to the write order in m_6178_ and
 * writeSpec, or every later field is misread.
 */
package com.belbevan.mia.recipe;

import com.aranaira.magichem.item.MateriaItem;
import com.belbevan.mia.recipe.ResonantHeartRecipe.IngredientSpec;
import com.belbevan.mia.vowblade.VowbladeData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class ResonantHeartSerializer implements RecipeSerializer<ResonantHeartRecipe> {
    @Override public ResonantHeartRecipe m_6729_(ResourceLocation id, JsonObject json) {
        // The sword may be a plain id string, a '#tag' string or an object; a missing sword
        // throws.
        IngredientSpec sword = parseSpec(id, "sword", json.get("sword"), 1);
        JsonArray stages = GsonHelper.m_13933_(json, "stages");
        // Exactly four stages are required, one per wisdom level.
        if (stages.size() != 4) throw new IllegalArgumentException("Resonant Heart recipe " + id + " must contain exactly four stages");
        NonNullList<ResonantHeartRecipe.Stage> result = NonNullList.m_122779_();
        for (int index = 0; index < stages.size(); index++) {
            JsonObject object = stages.get(index).getAsJsonObject();
            // wisdom may be omitted and then defaults to the stage's position, so the first stage
            // is 1. If given, it must equal that position; for example, wisdom 3 at index 1
            // throws.
            int wisdom = GsonHelper.m_13824_(object, "wisdom", index + 1);
            if (wisdom != index + 1) throw new IllegalArgumentException("Resonant Heart recipe " + id + " stages must be ordered wisdom 1 through 4");
            // "components" is accepted as an alias when "ingredients" is absent; if neither key
            // exists, the second lookup throws.
            JsonArray ingredientArray = object.has("ingredients")
                    ? GsonHelper.m_13933_(object, "ingredients")
                    : GsonHelper.m_13933_(object, "components");
            if (ingredientArray.size() < 1 || ingredientArray.size() > 4) {
                throw new IllegalArgumentException(
                        "Resonant Heart stage " + wisdom + " in " + id + " must contain 1..4 ingredients"
                );
            }
            List<IngredientSpec> ingredients = new ArrayList<>();
            for (int ingredientIndex = 0; ingredientIndex < ingredientArray.size(); ingredientIndex++) {
                ingredients.add(parseSpec(
                        id,
                        "stages[" + wisdom + "].ingredients[" + ingredientIndex + "]",
                        ingredientArray.get(ingredientIndex),
                        1
                ));
            }
            // Materia is required in every stage and takes 1 to 4 entries, each an object with an
            // item id and a count.
            JsonArray materiaArray = GsonHelper.m_13933_(object, "materia");
            if (materiaArray.size() < 1 || materiaArray.size() > 4) throw new IllegalArgumentException("Resonant Heart stage " + wisdom + " in " + id + " must contain 1..4 materia requirements");
            List<ResonantHeartRecipe.MateriaRequirement> materia = new ArrayList<>();
            for (int materiaIndex = 0; materiaIndex < materiaArray.size(); materiaIndex++) {
                JsonObject materiaObject = materiaArray.get(materiaIndex).getAsJsonObject();
                String materiaIdRaw = GsonHelper.m_13906_(materiaObject, "item");
                ResourceLocation materiaId = parseId(id, "stages[" + wisdom + "].materia[" + materiaIndex + "]", materiaIdRaw);
                Item item = ForgeRegistries.ITEMS.getValue(materiaId);
                int count = GsonHelper.m_13927_(materiaObject, "count");
                // The id must resolve to a registered MateriaItem. Any other item, an unknown id,
                // or a count of zero or below rejects the whole recipe.
                if (!(item instanceof MateriaItem materiaItem) || count <= 0) throw new IllegalArgumentException("Invalid materia requirement '" + materiaIdRaw + "' in " + id);
                materia.add(new ResonantHeartRecipe.MateriaRequirement(materiaId, materiaItem, count));
            }
            // Attributes are optional; a missing array yields an empty modifier list for the
            // stage.
            List<VowbladeData.ModifierSpec> attributes = parseAttributes(
                    id, wisdom, object.has("attributes") ? GsonHelper.m_13933_(object, "attributes") : new JsonArray()
            );
            result.add(new ResonantHeartRecipe.Stage(wisdom, ingredients, materia, attributes));
        }
        return new ResonantHeartRecipe(id, sword, result);
    }

    /**
     * Builds one ModifierSpec per entry, accepting alias keys for each field and rejecting
     * attribute ids that are not in the attribute registry.
     */
    private static List<VowbladeData.ModifierSpec> parseAttributes(ResourceLocation id, int wisdom, JsonArray array) {
        List<VowbladeData.ModifierSpec> result = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = array.get(index).getAsJsonObject();
            // Key precedence is attribute, then id, then name; if none of them is present, the
            // last lookup throws.
            String attributeRaw = object.has("attribute")
                    ? GsonHelper.m_13906_(object, "attribute")
                    : object.has("id")
                    ? GsonHelper.m_13906_(object, "id")
                    : GsonHelper.m_13906_(object, "name");
            ResourceLocation attributeId = parseId(id, "stages[" + wisdom + "].attributes[" + index + "]", attributeRaw);
            if (ForgeRegistries.ATTRIBUTES.getValue(attributeId) == null) {
                throw new IllegalArgumentException("Unresolved attribute '" + attributeRaw + "' in " + id);
            }
            // Without modifier_name, the name is derived from the attribute id; for example,
            // minecraft:generic.armor becomes mia:vowblade.minecraft.generic.armor.
            String name = object.has("modifier_name")
                    ? GsonHelper.m_13906_(object, "modifier_name")
                    : "mia:vowblade." + attributeId.m_135827_() + "." + attributeId.m_135815_();
            String operationRaw = object.has("operation")
                    ? GsonHelper.m_13906_(object, "operation")
                    : GsonHelper.m_13906_(object, "algorithm");
            // parseOperation returns null for an operation string it cannot map, and that rejects
            // the recipe.
            AttributeModifier.Operation operation = VowbladeData.parseOperation(operationRaw);
            if (operation == null) {
                throw new IllegalArgumentException("Invalid attribute operation '" + operationRaw + "' in " + id);
            }
            // amount takes precedence over value; one of the two is required.
            double amount = object.has("amount")
                    ? GsonHelper.m_144784_(object, "amount")
                    : GsonHelper.m_144784_(object, "value");
            result.add(new VowbladeData.ModifierSpec(attributeId, name, amount, operation));
        }
        return result;
    }

    /**
     * Turns a spec element into an IngredientSpec. A string gives the id with defaultCount; an
     * object gives a tag or item plus an optional count.
     */
    private static IngredientSpec parseSpec(ResourceLocation recipeId, String field, JsonElement element, int defaultCount) {
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing " + field + " in Resonant Heart recipe " + recipeId);
        }
        boolean tag = false; int count = defaultCount; String raw;
        if (element.isJsonPrimitive()) {
            raw = element.getAsString();
        } else {
            JsonObject object = element.getAsJsonObject();
            // A "tag" key wins over "item" and marks the spec as a tag.
            if (object.has("tag")) { raw = object.get("tag").getAsString(); tag = true; }
            else raw = GsonHelper.m_13906_(object, "item");
            count = GsonHelper.m_13824_(object, "count", defaultCount);
        }
        // A leading # also marks a tag, so "#forge:ingots" and {"tag":"forge:ingots"} give the
        // same spec.
        if (raw.startsWith("#")) { raw = raw.substring(1); tag = true; }
        ResourceLocation id = parseId(recipeId, field, raw);
        // An id that resolves to no item or to air is kept as a tag spec rather than rejected, so
        // it matches only if an item tag with that id exists.
        if (!tag) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null || item == Items.f_41852_) tag = true;
        }
        // Only the object form can set a count, so this check catches an explicit zero or negative
        // count.
        if (count < 1) throw new IllegalArgumentException("Invalid count for " + field + " in " + recipeId);
        return new IngredientSpec(id, tag, count);
    }

    private static ResourceLocation parseId(ResourceLocation recipeId, String field, String raw) {
        // A malformed string gives null from the parse, which becomes an error naming the field.
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) {
            throw new IllegalArgumentException("Malformed " + field + " id '" + raw + "' in " + recipeId);
        }
        return id;
    }

    /**
     * Reads the fields in exactly the order m_6178_ writes them.
     */
    @Nullable @Override public ResonantHeartRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
        IngredientSpec sword = readSpec(buffer);
        int stageCount = buffer.m_130242_();
        // A stage count other than four returns null at once, leaving the rest of the buffer
        // unread.
        if (stageCount != 4) return null;
        boolean valid = true;
        NonNullList<ResonantHeartRecipe.Stage> stages = NonNullList.m_122779_();
        for (int stageIndex = 0; stageIndex < stageCount; stageIndex++) {
            int wisdom = buffer.m_130242_();
            int ingredientCount = buffer.m_130242_();
            List<IngredientSpec> ingredients = new ArrayList<>();
            for (int i = 0; i < ingredientCount; i++) ingredients.add(readSpec(buffer));
            int materiaCount = buffer.m_130242_();
            List<ResonantHeartRecipe.MateriaRequirement> materia = new ArrayList<>();
            for (int i = 0; i < materiaCount; i++) {
                ResourceLocation materiaId = buffer.m_130281_();
                int count = buffer.m_130242_();
                Item item = ForgeRegistries.ITEMS.getValue(materiaId);
                // The id and count are both read before this check, so skipping an unknown materia
                // keeps the buffer position aligned for the next field. The recipe is still
                // dropped at the end.
                if (!(item instanceof MateriaItem materiaItem)) { valid = false; continue; }
                materia.add(new ResonantHeartRecipe.MateriaRequirement(materiaId, materiaItem, count));
            }
            int attributeCount = buffer.m_130242_();
            List<VowbladeData.ModifierSpec> attributes = new ArrayList<>();
            for (int i = 0; i < attributeCount; i++) {
                ResourceLocation attributeId = buffer.m_130281_();
                // The operation is read before the name. The 32 limit bounds the operation string;
                // the name uses the default string limit.
                AttributeModifier.Operation operation = VowbladeData.parseOperation(buffer.m_130136_(32));
                String name = buffer.m_130277_();
                double amount = buffer.readDouble();
                // All four attribute fields are consumed before the check, which again keeps later
                // reads aligned.
                if (operation == null) { valid = false; continue; }
                attributes.add(new VowbladeData.ModifierSpec(
                        attributeId, name, amount, operation
                ));
            }
            stages.add(new ResonantHeartRecipe.Stage(wisdom, ingredients, materia, attributes));
        }
        // Any unresolved materia or operation discards the whole recipe rather than yielding a
        // partial one.
        return valid ? new ResonantHeartRecipe(id, sword, stages) : null;
    }

    /**
     * The field order of id, tag flag, then count must match writeSpec.
     */
    private static IngredientSpec readSpec(FriendlyByteBuf buffer) {
        return new IngredientSpec(buffer.m_130281_(), buffer.readBoolean(), buffer.m_130242_());
    }

    /**
     * Writes the sword, the stage count, then for each stage: wisdom, ingredient specs, materia id
     * and count pairs, and attributes as id, operation name, modifier name and amount.
     */
    @Override public void m_6178_(FriendlyByteBuf buffer, ResonantHeartRecipe recipe) {
        writeSpec(buffer, recipe.sword());
        buffer.m_130130_(recipe.stages().size());
        for (ResonantHeartRecipe.Stage stage : recipe.stages()) {
            buffer.m_130130_(stage.wisdom());
            buffer.m_130130_(stage.ingredients().size());
            stage.ingredients().forEach(spec -> writeSpec(buffer, spec));
            buffer.m_130130_(stage.materia().size());
            stage.materia().forEach(requirement -> {
                buffer.m_130085_(requirement.id());
                buffer.m_130130_(requirement.count());
            });
            buffer.m_130130_(stage.attributes().size());
            stage.attributes().forEach(attribute -> {
                buffer.m_130085_(attribute.attributeId());
                // The operation is sent as its enum constant name and mapped back by
                // parseOperation on read.
                buffer.m_130070_(attribute.operation().name());
                buffer.m_130070_(attribute.name());
                buffer.writeDouble(attribute.amount());
            });
        }
    }

    private static void writeSpec(FriendlyByteBuf buffer, IngredientSpec spec) {
        buffer.m_130085_(spec.id());
        buffer.writeBoolean(spec.tag());
        buffer.m_130130_(spec.count());
    }
}
