/*
 * World-wide saved catalog of puzzle definitions, loaded from saved data or created once from
 * PuzzleCatalog. Creation keeps only the definitions whose mod and answer item are present at that
 * moment. The load and save methods round-trip id, answer, hint and required_mod per entry.
 * Queries check availability again on every call, so a later change in installed mods hides
 * entries without rewriting the catalog.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class PuzzleBoxWorldData extends SavedData {
    private static final String DATA_NAME = "mia_puzzle_box_catalog";
    private static final String ENTRIES = "entries";

    /**
     * Insertion order is kept, so eligibleExcluding returns puzzles in catalog order, which is
     * what the random index in puzzle selection maps onto.
     */
    private final Map<ResourceLocation, PuzzleDefinition> entries = new LinkedHashMap<>();

    private PuzzleBoxWorldData() {
    }

    public static PuzzleBoxWorldData get(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
            PuzzleBoxWorldData::load, PuzzleBoxWorldData::create, DATA_NAME);
    }

    private static PuzzleBoxWorldData create() {
        PuzzleBoxWorldData data = new PuzzleBoxWorldData();
        // create only runs when no saved catalog exists, so puzzles whose mods are installed later
        // are not added to an existing world.
        for (PuzzleDefinition definition : PuzzleCatalog.definitions()) {
            if (isAvailable(definition)) {
                data.entries.put(definition.id(), definition);
            }
        }
        // Marking the data dirty makes the freshly built catalog get written on the next save.
        data.m_77762_();
        MnAIntegratedAdventures.LOGGER.info("Created Puzzle Box catalog with {} entries", data.entries.size());
        return data;
    }

    private static PuzzleBoxWorldData load(final CompoundTag tag) {
        PuzzleBoxWorldData data = new PuzzleBoxWorldData();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_(ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Ids that cannot be parsed give null, and missing string keys read as empty, so such
            // entries are dropped by the check below.
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            ResourceLocation answer = ResourceLocation.m_135820_(entry.m_128461_("answer"));
            String hint = entry.m_128461_("hint");
            String requiredMod = entry.m_128461_("required_mod");
            if (id != null && answer != null && !hint.isBlank()) {
                // If an id appears twice in the list, the later entry replaces the earlier one.
                data.entries.put(id, new PuzzleDefinition(id, answer, hint, requiredMod));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        ListTag list = new ListTag();
        for (PuzzleDefinition definition : entries.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("id", definition.id().toString());
            entry.m_128359_("answer", definition.answer().toString());
            entry.m_128359_("hint", definition.hintKey());
            entry.m_128359_("required_mod", definition.requiredMod());
            list.add(entry);
        }
        tag.m_128365_(ENTRIES, list);
        return tag;
    }

    public PuzzleDefinition get(final ResourceLocation id) {
        return entries.get(id);
    }

    public boolean isCurrentlyAvailable(final ResourceLocation id) {
        PuzzleDefinition definition = entries.get(id);
        return definition != null && isAvailable(definition);
    }

    public List<PuzzleDefinition> eligibleExcluding(final Iterable<ResourceLocation> excluded) {
        Set<ResourceLocation> excludedSet = new HashSet<>();
        // Copying into a set makes each lookup constant-time, and duplicate ids in the input do no
        // harm.
        excluded.forEach(excludedSet::add);
        List<PuzzleDefinition> result = new ArrayList<>();
        for (PuzzleDefinition definition : entries.values()) {
            if (!excludedSet.contains(definition.id()) && isAvailable(definition)) {
                result.add(definition);
            }
        }
        // Callers get a read-only view of a fresh list, so changes to the catalog later do not
        // affect a list already returned.
        return Collections.unmodifiableList(result);
    }

    private static boolean isAvailable(final PuzzleDefinition definition) {
        // The mod "minecraft" needs no loaded-mod check; the answer id must be registered and must
        // resolve to an item other than Items.f_41852_.
        return ("minecraft".equals(definition.requiredMod())
                || ModList.get().isLoaded(definition.requiredMod()))
            && ForgeRegistries.ITEMS.containsKey(definition.answer())
            && ForgeRegistries.ITEMS.getValue(definition.answer()) != Items.f_41852_;
    }
}
