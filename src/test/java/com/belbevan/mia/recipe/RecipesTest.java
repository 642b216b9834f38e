/*
 * Loads the mod's summon entry and resonant heart recipes from the shipped JSON through
 * RecipeManager and the registered serializers, then writes and reads them back with the network
 * half of each serializer. parse turns a JsonObject into a recipe under the mia namespace.
 * roundTrip writes a recipe to a fresh buffer, reads it back, and requires that the read consumed
 * every written byte. Each test first checks good data field by field, then feeds in altered JSON
 * or hand-written bytes. These show which inputs are rejected with IllegalArgumentException and
 * which are dropped as null on the client. TestWorld.boot runs once beforehand so the registries
 * and the level's recipes exist.
 */
package com.belbevan.mia.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.RecipeRegistry;
import com.belbevan.mia.vowblade.VowbladeData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two recipe types: the shipped JSON read through the registered serializers, and sent over the network. */
class RecipesTest {
    @BeforeAll
    static void content() {
        TestWorld.boot();
    }

    @SuppressWarnings("unchecked")
    static <T extends Recipe<?>> T roundTrip(T recipe) {
        // The serializer comes from the recipe itself, so the unchecked cast to
        // RecipeSerializer<T> holds as long as each recipe reports its own serializer.
        RecipeSerializer<T> serializer = (RecipeSerializer<T>) recipe.m_7707_();
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
        serializer.m_6178_(buffer, recipe);
        T read = serializer.m_8005_(recipe.m_6423_(), buffer);
        // A reader that stops early or overruns would misalign whatever follows in the same
        // buffer, so every round trip also demands an empty buffer; the returned value may be null
        // when the reader drops the recipe.
        assertEquals(0, raw.readableBytes());
        return read;
    }

    /**
     * m_44045_ picks the serializer from the JSON's own type field, as data loading does, so parse
     * reaches the registered serializers without naming them.
     */
    static Recipe<?> parse(String id, JsonObject json) {
        return RecipeManager.m_44045_(MnAIntegratedAdventures.id(id), json);
    }

    @Test
    void summonEntryReadsTheShippedJsonAndSurvivesTheNetwork() {
        assertSame(RecipeRegistry.SUMMON_ENTRY_SERIALIZER.get(), ForgeRegistries.RECIPE_SERIALIZERS.getValue(MnAIntegratedAdventures.id("summon_entry")));
        SummonEntryRecipe recipe = (SummonEntryRecipe) parse("summon_entry/zombie", ShippedData.json("summon_entry/zombie"));

        assertSame(RecipeRegistry.SUMMON_ENTRY_TYPE.get(), recipe.m_6671_());
        assertSame(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie")), recipe.getEntityType());
        assertEquals(0, recipe.getWisdom());
        assertEquals(1, recipe.getSummonCount());
        // ItemStack has no value equality, so ingredients are compared by their items, and order
        // counts: rotten_flesh first, then bone.
        assertEquals(List.of(ShippedData.item("minecraft", "rotten_flesh"), ShippedData.item("minecraft", "bone")),
                recipe.getIngredientStacks().stream().map(ItemStack::m_41720_).toList());
        assertEquals(recipe.m_6423_(), SummonEntryRecipe.find(TestWorld.boot().level, recipe.m_6423_()).m_6423_());

        SummonEntryRecipe read = roundTrip(recipe);
        assertSame(recipe.getEntityType(), read.getEntityType());
        assertEquals(recipe.getWisdom(), read.getWisdom());
        assertEquals(recipe.getSummonCount(), read.getSummonCount());
        assertEquals(recipe.getIngredientStacks().stream().map(ItemStack::m_41720_).toList(),
                read.getIngredientStacks().stream().map(ItemStack::m_41720_).toList());
    }

    @Test
    void resonantHeartReadsTheShippedStagesAndSurvivesTheNetwork() {
        assertSame(RecipeRegistry.RESONANT_HEART_SERIALIZER.get(), ForgeRegistries.RECIPE_SERIALIZERS.getValue(MnAIntegratedAdventures.id("resonant_heart")));
        ResonantHeartRecipe recipe = (ResonantHeartRecipe) parse("resonant_heart/iron_sword", ShippedData.json("resonant_heart/iron_sword"));

        assertSame(RecipeRegistry.RESONANT_HEART_TYPE.get(), recipe.m_6671_());
        assertTrue(recipe.matchesSword(new ItemStack(ShippedData.item("minecraft", "iron_sword"))));
        // stage takes a 1-based index, so stage(1) is the first of the four stages.
        assertEquals(4, recipe.stages().size());
        ResonantHeartRecipe.Stage first = recipe.stage(1);
        assertEquals(new ResourceLocation("minecraft", "iron_ingot"), first.ingredients().get(0).id());
        assertEquals(8, first.materia().get(0).count());
        assertEquals(new VowbladeData.ModifierSpec(new ResourceLocation("minecraft", "generic.attack_damage"),
                "mia:vowblade.attack_damage", 1.0D, AttributeModifier.Operation.ADDITION), first.attributes().get(0));
        // find matches on the sword stack rather than on an id, and must return the iron sword
        // recipe for an iron sword.
        assertEquals(recipe.m_6423_(), ResonantHeartRecipe.find(TestWorld.boot().level,
                new ItemStack(ShippedData.item("minecraft", "iron_sword"))).m_6423_());

        ResonantHeartRecipe read = roundTrip(recipe);
        assertEquals(recipe.sword(), read.sword());
        assertEquals(List.copyOf(recipe.stages()), List.copyOf(read.stages()));
    }

    @Test
    void summonEntriesOutsideTheLimitsAreRejectedOnLoadAndOnTheNetwork() {
        JsonObject tooWise = ShippedData.json("summon_entry/zombie");
        // Each copy changes one field of the valid zombie entry, so a throw can only come from
        // that field: wisdom 5, count 65, an empty ingredient list, air as the first ingredient,
        // or an unregistered entity.
        tooWise.addProperty("wisdom", 5);
        JsonObject tooMany = ShippedData.json("summon_entry/zombie");
        tooMany.addProperty("count", 65);
        JsonObject noIngredients = ShippedData.json("summon_entry/zombie");
        noIngredients.add("ingredients", new JsonArray());
        JsonObject airIngredient = ShippedData.json("summon_entry/zombie");
        airIngredient.getAsJsonArray("ingredients").set(0, new JsonPrimitive("minecraft:air"));
        JsonObject unknownEntity = ShippedData.json("summon_entry/zombie");
        unknownEntity.addProperty("entity", "minecraft:no_such_mob");
        // json.toString() is the failure message, so a failure names which of the five inputs was
        // accepted.
        for (JsonObject json : new JsonObject[] {tooWise, tooMany, noIngredients, airIngredient, unknownEntity})
            assertThrows(IllegalArgumentException.class, () -> parse("summon_entry/bad", json), json.toString());
        // Without a count the entry summons one.
        JsonObject noCount = ShippedData.json("summon_entry/zombie");
        noCount.remove("count");
        assertEquals(1, ((SummonEntryRecipe) parse("summon_entry/one", noCount)).getSummonCount());

        // A client that does not know the entity drops the entry instead of failing.
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(raw);
        // The bytes are written by hand in the order the serializer reads them: the entity id,
        // three m_130130_ writes of 0, 1 and 1, then one bone stack.
        buffer.m_130085_(new ResourceLocation("minecraft", "no_such_mob"));
        buffer.m_130130_(0);
        buffer.m_130130_(1);
        buffer.m_130130_(1);
        buffer.m_130055_(new ItemStack(ShippedData.item("minecraft", "bone")));
        // The unknown entity yields null instead of a throw, and the empty buffer checked next
        // shows that the rest of the entry was still consumed.
        assertNull(RecipeRegistry.SUMMON_ENTRY_SERIALIZER.get().m_8005_(MnAIntegratedAdventures.id("summon_entry/bad"), buffer));
        assertEquals(0, raw.readableBytes());
    }

    @Test
    void resonantHeartNeedsFourOrderedStagesWithMateriaAndKnownAttributes() {
        JsonObject threeStages = ShippedData.json("resonant_heart/iron_sword");
        // Removing index 3 leaves three stages, one short of the four required.
        threeStages.getAsJsonArray("stages").remove(3);
        JsonObject swapped = ShippedData.json("resonant_heart/iron_sword");
        JsonArray stages = swapped.getAsJsonArray("stages");
        // Swapping the second and third stages breaks their order, which loading rejects even
        // though every stage is present.
        var second = stages.get(1);
        stages.set(1, stages.get(2));
        stages.set(2, second);
        JsonObject notMateria = ShippedData.json("resonant_heart/iron_sword");
        // Diamond replaces the first stage's materia item, and the parser must not accept it as
        // materia.
        firstStage(notMateria).getAsJsonArray("materia").get(0).getAsJsonObject().addProperty("item", "minecraft:diamond");
        JsonObject badAttribute = ShippedData.json("resonant_heart/iron_sword");
        firstStage(badAttribute).getAsJsonArray("attributes").get(0).getAsJsonObject().addProperty("attribute", "minecraft:no_such");
        JsonObject badOperation = ShippedData.json("resonant_heart/iron_sword");
        // divide is not one of the AttributeModifier.Operation values, so this operation cannot be
        // resolved.
        firstStage(badOperation).getAsJsonArray("attributes").get(0).getAsJsonObject().addProperty("operation", "divide");
        for (JsonObject json : new JsonObject[] {threeStages, swapped, notMateria, badAttribute, badOperation})
            assertThrows(IllegalArgumentException.class, () -> parse("resonant_heart/bad", json));

        // Unwritten wisdom follows the stage position; an unregistered sword id is read as a tag.
        JsonObject implicit = ShippedData.json("resonant_heart/iron_sword");
        // Without wisdom fields, each stage takes its position, so stages 1 to 4 get wisdom 1 to
        // 4.
        for (var stage : implicit.getAsJsonArray("stages")) stage.getAsJsonObject().remove("wisdom");
        // No item is registered under this id, so the parser reads the sword field as a tag, which
        // sword().tag() reports.
        implicit.addProperty("sword", "minecraft:no_such_sword");
        ResonantHeartRecipe recipe = (ResonantHeartRecipe) parse("resonant_heart/implicit", implicit);
        assertEquals(List.of(1, 2, 3, 4), recipe.stages().stream().map(ResonantHeartRecipe.Stage::wisdom).toList());
        assertTrue(recipe.sword().tag());

        // A modifier name longer than 128, which loading accepts, survives the network.
        JsonObject longName = ShippedData.json("resonant_heart/iron_sword");
        // 200 characters is past the 128 that the comment above names, yet loading accepts the
        // name and the round trip must keep it whole.
        firstStage(longName).getAsJsonArray("attributes").get(0).getAsJsonObject().addProperty("modifier_name", "m".repeat(200));
        ResonantHeartRecipe named = (ResonantHeartRecipe) parse("resonant_heart/long_name", longName);
        assertEquals(List.copyOf(named.stages()), List.copyOf(roundTrip(named).stages()));
        // A client that does not know a materia drops the recipe, and still reads all of its bytes.
        NonNullList<ResonantHeartRecipe.Stage> unknownMateria = NonNullList.m_122779_();
        // Each rebuilt stage keeps its wisdom, ingredients and attributes, but its materia becomes
        // a single requirement of count 1 for an id the client has not registered.
        for (ResonantHeartRecipe.Stage stage : named.stages())
            unknownMateria.add(new ResonantHeartRecipe.Stage(stage.wisdom(), stage.ingredients(), List.of(new ResonantHeartRecipe.MateriaRequirement(
                    new ResourceLocation("magichem", "unknown_to_the_client"), stage.materia().get(0).item(), 1)), stage.attributes()));
        // roundTrip returns null for the dropped recipe, and it has already checked that every
        // written byte was read.
        assertNull(roundTrip(new ResonantHeartRecipe(named.m_6423_(), named.sword(), unknownMateria)));
    }

    private static JsonObject firstStage(JsonObject recipe) {
        // Gson hands back the nested object itself, so the negative tests' edits through this
        // helper change the recipe JSON in place.
        return recipe.getAsJsonArray("stages").get(0).getAsJsonObject();
    }
}
