package com.belbevan.mia.recipe;

import com.aranaira.magichem.item.MateriaItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import launcher.Launcher;

import com.belbevan.mia.TestWorld;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The game content the shipped recipes name (vanilla items and entity, MagiChem's ignis materia), the shipped
 * recipes read through RecipeManager as a data-pack load does, and MagiChem's wisdom advancements, for the tests
 * of the recipe, ritual and item jobs.
 */
public final class ShippedData {
    public static final String[] RECIPES = {"summon_entry/zombie", "resonant_heart/iron_sword"};

    private ShippedData() {
    }

    /** Registers the named content if absent, then loads the shipped recipes (and any extra) into the level's recipe manager. */
    public static synchronized void loadRecipes(Recipe<?>... extra) {
        Launcher launcher = TestWorld.boot();
        for (String name : new String[] {"rotten_flesh", "bone", "iron_ingot", "gold_ingot", "redstone", "diamond",
                "lapis_lazuli", "netherite_scrap", "nether_star"}) item("minecraft", name, new Item(new Item.Properties()));
        item("minecraft", "iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
        item("magichem", "ignis", new MateriaItem(new Item.Properties()));
        zombieType();
        List<Recipe<?>> recipes = new ArrayList<>();
        for (String path : RECIPES) recipes.add(RecipeManager.m_44045_(new ResourceLocation("mia", path), json(path)));
        recipes.addAll(List.of(extra));
        launcher.level.m_7465_().m_44024_(recipes);
    }

    /** The vanilla zombie's type (registered if absent): a hostile mob. */
    @SuppressWarnings("unchecked")
    public static EntityType<Zombie> zombieType() {
        ResourceLocation id = new ResourceLocation("minecraft", "zombie");
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id))
            ForgeRegistries.ENTITY_TYPES.register(id, new EntityType<Zombie>(Zombie::new, MobCategory.MISC,
                    EntityDimensions.m_20395_(0.6F, 1.95F), 8, 3, id.toString()));
        return (EntityType<Zombie>) ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** The game's zombie: a hostile mob. */
    public static final class Zombie extends Mob implements Enemy {
        public Zombie(EntityType<? extends Zombie> type, Level level) {
            super(type, level);
        }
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

    private static void item(String namespace, String path, Item item) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, item);
    }

    /** Completes MagiChem's wisdom advancement of that level (1..4) for the player. */
    public static void grantWisdom(ServerPlayer player, int level) {
        ResourceLocation id = new ResourceLocation("magichem", "__wisdom_" + level);
        var advancements = player.f_8924_.m_129889_();
        if (advancements.m_136041_(id) == null) advancements.add(new Advancement(id, Set.of("wisdom")));
        player.m_8960_().m_135988_(advancements.m_136041_(id), "wisdom");
    }
}
