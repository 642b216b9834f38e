/*
 * Stores each player's puzzle box progress in one compound under ROOT in the player's persistent
 * data. That compound holds per-process analyses (a puzzle id and a solved flag), an unlocked
 * relic slot count, and relic stacks keyed by slot index 0 to 8. Each write path ends in putRoot,
 * which stores the root back and, for a server player, sends the whole root to that player.
 * Reading methods rebuild values from the tags each call and clamp or default what is missing.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.network.PuzzleBoxDataSyncS2CPacket;
import com.belbevan.mia.registry.PacketRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public final class PuzzleBoxPlayerData {
    public static final String ROOT = "mia:PuzzleBox";
    private static final String ANALYSES = "analyses";
    private static final String PUZZLE = "puzzle";
    private static final String SOLVED = "solved";
    private static final String UNLOCKED = "unlocked_slots";
    private static final String RELICS = "relic_slots";
    public static final int SLOT_COUNT = 9;

    private PuzzleBoxPlayerData() {}

    /**
     * A null puzzle means the process is unrevealed; solved only carries meaning alongside a
     * puzzle.
     */
    public record Analysis(@Nullable ResourceLocation puzzle, boolean solved) {
        public boolean revealed() { return puzzle != null; }

        @Nullable
        public ResourceLocation puzzle() { return puzzle; }
    }

    public static Analysis analysis(Player player, PuzzleBoxProcess process) {
        var analyses = root(player).m_128469_(ANALYSES);
        var data = analyses.m_128469_(process.key());
        var puzzle = parsePuzzleId(data.m_128461_(PUZZLE));
        // Solved is forced false when no puzzle id is present, so a stray solved flag without an
        // id reads as unrevealed and unsolved.
        return new Analysis(puzzle, puzzle != null && data.m_128471_(SOLVED));
    }

    public static Map<PuzzleBoxProcess, Analysis> analyses(Player player) {
        var result = new EnumMap<PuzzleBoxProcess, Analysis>(PuzzleBoxProcess.class);
        for (var process : PuzzleBoxProcess.values()) result.put(process, analysis(player, process));
        return result;
    }

    /** Assigns a puzzle only if the process has none revealed yet. */
    public static boolean assign(Player player, PuzzleBoxProcess process, ResourceLocation puzzle) {
        if (analysis(player, process).revealed()) return false;
        // Solved is written as false, so a new assignment always starts unsolved.
        setAnalysis(player, process, puzzle, false);
        return true;
    }

    static void setAnalysis(Player player, PuzzleBoxProcess process, ResourceLocation puzzle, boolean solved) {
        var root = root(player);
        var analyses = root.m_128469_(ANALYSES);
        var entry = analyses.m_128469_(process.key());
        entry.m_128359_(PUZZLE, puzzle.toString());
        entry.m_128379_(SOLVED, solved);
        analyses.m_128365_(process.key(), entry);
        root.m_128365_(ANALYSES, analyses);
        putRoot(player, root);
    }

    /** Records the solve and unlocks one more relic slot. */
    static boolean unlock(Player player, PuzzleBoxProcess process, ResourceLocation puzzle) {
        // An already solved process returns false before the slot count is touched, so each
        // process can add at most one slot.
        if (analysis(player, process).solved()) return false;
        var root = root(player);
        var analyses = root.m_128469_(ANALYSES);
        var entry = analyses.m_128469_(process.key());
        entry.m_128359_(PUZZLE, puzzle.toString());
        entry.m_128379_(SOLVED, true);
        analyses.m_128365_(process.key(), entry);
        root.m_128365_(ANALYSES, analyses);
        // The stored count is floored at 0 before adding 1 and capped at 9: 2 becomes 3, -4
        // becomes 1, and 9 stays 9.
        root.m_128405_(UNLOCKED, Math.min(SLOT_COUNT, Math.max(0, root.m_128451_(UNLOCKED)) + 1));
        putRoot(player, root);
        return true;
    }

    public static List<ResourceLocation> assignedPuzzles(Player player) {
        var result = new ArrayList<ResourceLocation>();
        for (var process : PuzzleBoxProcess.values()) {
            ResourceLocation puzzle = analysis(player, process).puzzle();
            if (puzzle != null) result.add(puzzle);
        }
        return result;
    }

    /** Matches an item against the player's revealed, unsolved puzzles only. */
    public static boolean solveByAnswer(ServerPlayer player, ItemStack output, PuzzleBoxWorldData world) {
        ResourceLocation answer = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        if (answer == null) return false;
        for (var process : PuzzleBoxProcess.values()) {
            var analysis = analysis(player, process);
            // Unrevealed and already solved processes are skipped; the first remaining process in
            // enum order whose puzzle answer matches is unlocked, so one output solves at most one
            // process.
            if (!analysis.revealed() || analysis.solved()) continue;
            var definition = world.get(analysis.puzzle());
            // Puzzles the world data does not know are skipped rather than matched.
            if (definition != null && definition.answer().equals(answer)) return unlock(player, process, analysis.puzzle());
        }
        return false;
    }

    public static int unlockedSlots(Player player) {
        // Clamped to 0 to 9 on read as well, so out-of-range stored values never reach callers.
        return Math.max(0, Math.min(SLOT_COUNT, root(player).m_128451_(UNLOCKED)));
    }

    public static ItemStack relic(Player player, int index) {
        checkSlot(index);
        var slots = root(player).m_128469_(RELICS);
        var tag = slots.m_128469_(Integer.toString(index));
        // A missing or empty slot tag reads as the empty stack.
        return tag.m_128456_() ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    public static void setRelic(Player player, int index, ItemStack stack) {
        checkSlot(index);
        var root = root(player);
        var slots = root.m_128469_(RELICS);
        String key = Integer.toString(index);
        // Empty stacks remove the slot key instead of storing an empty tag.
        if (stack.m_41619_()) slots.m_128473_(key);
        else {
            var tag = new CompoundTag();
            stack.m_255036_(1).m_41739_(tag);
            slots.m_128365_(key, tag);
        }
        root.m_128365_(RELICS, slots);
        putRoot(player, root);
    }

    /** Replaces all nine relic slots at once. */
    public static void setRelics(Player player, List<ItemStack> relics) {
        // The list must hold exactly nine entries; empty ones are left out, and the previous slots
        // compound is replaced, not merged.
        if (relics.size() != SLOT_COUNT) throw new IllegalArgumentException("Expected 9 Puzzle Box relic slots");
        var root = root(player);
        var slots = new CompoundTag();
        for (int index = 0; index < SLOT_COUNT; index++) {
            ItemStack stack = relics.get(index);
            if (stack.m_41619_()) continue;
            var tag = new CompoundTag();
            stack.m_255036_(1).m_41739_(tag);
            slots.m_128365_(Integer.toString(index), tag);
        }
        root.m_128365_(RELICS, slots);
        putRoot(player, root);
    }

    public static boolean containsRelic(Player player, ResourceLocation item) {
        for (int index = 0; index < SLOT_COUNT; index++) {
            ItemStack relic = relic(player, index);
            // Matches by registry key, so any stack of the same item counts regardless of its tag
            // data.
            if (!relic.m_41619_() && item.equals(ForgeRegistries.ITEMS.getKey(relic.m_41720_()))) return true;
        }
        return false;
    }

    /**
     * When the original has no root compound, the clone's data is left as it is.
     */
    public static void copy(Player original, Player clone) {
        // 10 = compound tag type
        if (!original.getPersistentData().m_128425_(ROOT, 10)) return;
        clone.getPersistentData().m_128365_(ROOT, original.getPersistentData().m_128469_(ROOT).m_6426_());
    }

    public static void sync(ServerPlayer player) {
        PacketRegistry.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PuzzleBoxDataSyncS2CPacket(root(player)));
    }

    private static CompoundTag root(Player player) { return player.getPersistentData().m_128469_(ROOT); }

    private static void putRoot(Player player, CompoundTag root) {
        player.getPersistentData().m_128365_(ROOT, root);
        // Only server players trigger a sync; writes on a client player change local data alone.
        if (player instanceof ServerPlayer server) sync(server);
    }

    /**
     * Guards relic reads and writes against indices outside 0 to 8.
     */
    private static void checkSlot(int index) {
        if (index < 0 || index >= SLOT_COUNT)
            throw new IndexOutOfBoundsException("Puzzle Box relic slot " + index);
    }

    @Nullable
    private static ResourceLocation parsePuzzleId(String value) {
        // Null or blank strings mean no puzzle; any other text is parsed as an id.
        return value == null || value.isBlank() ? null : ResourceLocation.m_135820_(value);
    }
}
