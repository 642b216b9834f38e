// Stand-in for Minecraft's VanillaPackResources (the game can't be had here): the game's built-in data pack, holding only
// the vanilla data that this mod's code and shipped data name: damage types, biomes, and damage-type and biome tags.
package net.minecraft.server.packs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class VanillaPackResources {
    /** File id (minecraft:&lt;directory&gt;/&lt;name&gt;.json) to its JSON. */
    public static final Map<ResourceLocation, String> FILES = new LinkedHashMap<>();

    static {
        // Damage types: name, message id, exhaustion, effects.
        String[][] damageTypes = {{"in_fire", "inFire", "0.1", "burning"}, {"on_fire", "onFire", "0.0", "burning"},
                {"lava", "lava", "0.1", "burning"}, {"hot_floor", "hotFloor", "0.1", "burning"}, {"fireball", "fireball", "0.1", "burning"},
                {"unattributed_fireball", "onFire", "0.1", "burning"}, {"freeze", "freeze", "0.0", "freezing"},
                {"drown", "drown", "0.0", "drowning"}, {"cactus", "cactus", "0.1", "poking"}, {"magic", "magic", "0.0", "hurt"},
                {"indirect_magic", "indirectMagic", "0.0", "hurt"}, {"mob_attack", "mob", "0.1", "hurt"},
                {"mob_attack_no_aggro", "mob", "0.1", "hurt"}, {"player_attack", "player", "0.1", "hurt"},
                {"sonic_boom", "sonic_boom", "0.0", "hurt"}, {"generic_kill", "genericKill", "0.0", "hurt"},
                {"out_of_world", "outOfWorld", "0.0", "hurt"}, {"starve", "starve", "0.0", "hurt"},
                {"falling_block", "fallingBlock", "0.1", "hurt"}, {"falling_anvil", "anvil", "0.1", "hurt"},
                {"falling_stalactite", "fallingStalactite", "0.1", "hurt"}, {"stalagmite", "stalagmite", "0.0", "hurt"},
                {"in_wall", "inWall", "0.0", "hurt"}, {"dragon_breath", "dragonBreath", "0.0", "hurt"}, {"fall", "fall", "0.0", "hurt"},
                {"fly_into_wall", "flyIntoWall", "0.0", "hurt"}};
        // Every file gets the same scaling and an explicit effects key, even "hurt", and never a
        // death_message_type, whereas the game's fall file sets that key to fall_variants.
        for (String[] t : damageTypes)
            file("damage_type/" + t[0], "{\"message_id\":\"" + t[1] + "\",\"exhaustion\":" + t[2]
                    + ",\"scaling\":\"when_caused_by_living_non_player\",\"effects\":\"" + t[3] + "\"}");
        tag("damage_type", "is_fire", "in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball");
        tag("damage_type", "is_fall", "fall", "stalagmite");
        tag("damage_type", "bypasses_invulnerability", "out_of_world", "generic_kill");
        tag("damage_type", "bypasses_resistance", "out_of_world", "generic_kill");
        tag("damage_type", "bypasses_effects", "starve");

        // Biomes: whether it rains or snows there (snow below 0.15), and the biome tags the court tags name.
        biomes(true, 0.8F, "plains", "sunflower_plains", "swamp", "mangrove_swamp", "dripstone_caves", "deep_dark", "beach");
        biomes(true, 0.7F, "forest", "flower_forest", "dark_forest");
        biomes(true, 0.6F, "birch_forest", "old_growth_birch_forest");
        biomes(true, 0.5F, "lush_caves", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "lukewarm_ocean",
                "deep_lukewarm_ocean", "warm_ocean", "deep_frozen_ocean", "river", "meadow", "cherry_grove");
        biomes(true, 0.95F, "jungle", "sparse_jungle", "bamboo_jungle");
        biomes(true, 0.3F, "old_growth_pine_taiga");
        biomes(true, 0.25F, "taiga", "old_growth_spruce_taiga");
        biomes(true, 0.2F, "stony_shore", "windswept_hills", "windswept_forest", "windswept_gravelly_hills");
        biomes(true, 1.0F, "stony_peaks");
        biomes(true, 0.05F, "snowy_beach");
        biomes(true, 0.0F, "snowy_plains", "ice_spikes", "frozen_river", "frozen_ocean");
        biomes(true, -0.2F, "grove");
        biomes(true, -0.3F, "snowy_slopes");
        biomes(true, -0.5F, "snowy_taiga");
        biomes(true, -0.7F, "frozen_peaks", "jagged_peaks");
        biomes(false, 2.0F, "desert", "savanna", "savanna_plateau", "windswept_savanna", "badlands", "eroded_badlands", "wooded_badlands");
        // The game's is_ocean tag reaches the deep oceans through the is_deep_ocean tag, whereas
        // here they are listed directly.
        tag("worldgen/biome", "is_ocean", "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean", "frozen_ocean",
                "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean");
        tag("worldgen/biome", "is_beach", "beach", "snowy_beach");
        tag("worldgen/biome", "is_river", "river", "frozen_river");
        tag("worldgen/biome", "is_mountain", "meadow", "frozen_peaks", "jagged_peaks", "stony_peaks", "snowy_slopes", "cherry_grove");
        tag("worldgen/biome", "is_hill", "windswept_hills", "windswept_forest", "windswept_gravelly_hills");
        tag("worldgen/biome", "is_taiga", "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga");
        tag("worldgen/biome", "is_jungle", "bamboo_jungle", "jungle", "sparse_jungle");
        tag("worldgen/biome", "is_forest", "forest", "flower_forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "grove");
        tag("worldgen/biome", "is_savanna", "savanna", "savanna_plateau", "windswept_savanna");
        tag("worldgen/biome", "is_badlands", "badlands", "eroded_badlands", "wooded_badlands");
    }

    private VanillaPackResources() {}

    private static void file(String path, String json) { FILES.put(new ResourceLocation("minecraft", path + ".json"), json); }

    /**
     * Each biome file holds only these two keys, whereas the game's biome files also carry
     * downfall, colours, mob spawns, features and, for some oceans, a temperature_modifier.
     */
    private static void biomes(boolean precipitation, float temperature, String... names) {
        for (String name : names)
            file("worldgen/biome/" + name, "{\"has_precipitation\":" + precipitation + ",\"temperature\":" + temperature + "}");
    }

    private static void tag(String registry, String name, String... values) {
        file("tags/" + registry + "/" + name, "{\"values\":[" + String.join(",", List.of(values).stream()
                .map(v -> "\"minecraft:" + v + "\"").toList()) + "]}");
    }
}
