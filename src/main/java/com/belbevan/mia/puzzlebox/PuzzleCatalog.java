/*
 * Holds a fixed, ordered list of puzzle definitions, each pairing a generated id and hint key with
 * an answer item location and the mod that entry needs. The list is built once when the class
 * loads, and a static check then throws if two entries share an answer, so callers of
 * definitions() only ever see distinct answers.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class PuzzleCatalog {
    /**
     * Indices are not contiguous and only shape the id path and hint key; each required mod here
     * matches its answer's namespace.
     */
    private static final List<PuzzleDefinition> DEFINITIONS = List.of(
            definition(0, "minecraft:heart_of_the_sea", "minecraft"),
            definition(1, "minecraft:dragon_breath", "minecraft"),
            definition(13, "mna:chimerite_gem", "mna"),
            definition(14, "mna:vinteum_dust", "mna"),
            definition(25, "magichem:celestial_mechanism", "magichem"),
            definition(26, "magichem:terrarium_end", "magichem"),
            definition(27, "magichem:sweetberry_wine_bottle", "magichem"),
            definition(36, "dmnr:night_goggles", "dmnr"),
            definition(42, "irons_spellbooks:artificer_cane", "irons_spellbooks"),
            definition(43, "irons_spellbooks:weapon_parts", "irons_spellbooks"),
            definition(47, "goety:cauldron_ladle", "goety"),
            definition(48, "goety:void_shard", "goety"),
            definition(52, "malum:fused_consciousness", "malum"),
            definition(56, "cataclysm:abyssal_sacrifice", "cataclysm"),
            definition(59, "alexscaves:immortal_embryo", "alexscaves")
    );

    static {
        // A duplicate answer makes add return false and the class fails to initialise.
        Set<ResourceLocation> answers = new HashSet<>();
        for (var definition : DEFINITIONS) {
            if (!answers.add(definition.answer())) {
                throw new IllegalStateException("Duplicate Puzzle Box answer: " + definition.answer());
            }
        }
    }

    private PuzzleCatalog() {
    }

    public static List<PuzzleDefinition> definitions() {
        return DEFINITIONS;
    }

    private static PuzzleDefinition definition(int index, String answer, String requiredMod) {
        // Two-digit zero padding: index 1 gives "puzzle_01" and hint key "puzzle.mia.puzzle_01",
        // while 42 gives "puzzle_42".
        var path = "puzzle_%02d".formatted(index);
        return new PuzzleDefinition(MnAIntegratedAdventures.id(path), new ResourceLocation(answer),
                "puzzle.mia." + path, requiredMod);
    }
}
