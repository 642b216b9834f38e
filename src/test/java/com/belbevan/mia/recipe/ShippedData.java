package com.belbevan.mia.recipe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shipped recipes' JSON (to read variants of them), extra recipes beside the ones the boot loaded, a vanilla zombie, for the tests of the recipe, ritual and item jobs.
 */
public final class ShippedData {
    private ShippedData() {
    }

    /** Runs the body with the extra recipes loaded beside the ones the data load gave, then puts those back alone. */
    public static void withRecipes(Level level, Runnable body, Recipe<?>... extra) {
        RecipeManager recipes = level.m_7465_();
        List<Recipe<?>> loaded = new ArrayList<>();
        for (ResourceLocation id : recipes.ids()) loaded.add(recipes.m_44043_(id).orElseThrow());
        List<Recipe<?>> with = new ArrayList<>(loaded);
        with.addAll(List.of(extra));
        recipes.m_44024_(with);
        try {
            body.run();
        } finally {
            recipes.m_44024_(loaded);
        }
    }

    /** A new zombie of the game's registered type, not yet added to the level. */
    public static Zombie zombie(Level level) {
        return (Zombie) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie")).m_20615_(level);
    }

    public static JsonObject json(String recipe) {
        String resource = "data/mia/recipes/" + recipe + ".json";
        try (InputStream in = ShippedData.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new AssertionError(resource + " is not shipped");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Item item(String namespace, String path) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(namespace, path));
    }
}
