/*
 * Turns pending analysis flags stored on a puzzle box item into puzzle assignments for one player.
 * claim reads the compound under PENDING_ANALYSES and collects each process whose flag is true. It
 * removes those flags, and for each collected process not yet revealed for the player, it picks a
 * puzzle from the world data and records it through PuzzleBoxPlayerData, messaging the player.
 * Afterwards it drops the pending compound, and then the whole item tag, once they hold nothing.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.config.MIACommonConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PuzzleBoxClaims {
    public static final String PENDING_ANALYSES = "mia:pending_analyses";

    private PuzzleBoxClaims() {}

    public static boolean claim(ItemStack box, ServerPlayer player) {
        if (!MIACommonConfig.PUZZLE_BOX_ENABLED.get()) return false;
        CompoundTag tag = box.m_41783_();
        // 10 = compound tag type
        if (tag == null || !tag.m_128425_(PENDING_ANALYSES, 10)) return false;
        CompoundTag pending = tag.m_128469_(PENDING_ANALYSES);
        List<PuzzleBoxProcess> processes = new ArrayList<>();
        // Iterating the enum means flags set to false and keys matching no process are never
        // collected; such keys stay in the pending compound.
        for (PuzzleBoxProcess process : PuzzleBoxProcess.values()) if (pending.m_128471_(process.key())) processes.add(process);
        // With no true flags the pending compound is removed outright and nothing is assigned.
        if (processes.isEmpty()) {
            tag.m_128473_(PENDING_ANALYSES);
            cleanEmptyTag(box, tag);
            return false;
        }
        PuzzleBoxWorldData world = PuzzleBoxWorldData.get(player.f_8924_);
        boolean changed = false;
        for (PuzzleBoxProcess process : processes) {
            // The flag is cleared even when the process is already revealed or no puzzle is
            // eligible, so each claimed flag is spent either way.
            pending.m_128473_(process.key());
            if (!PuzzleBoxPlayerData.analysis(player, process).revealed()) {
                PuzzleDefinition puzzle = PuzzleBoxProgress.selectPuzzle(player, world);
                if (puzzle == null) player.m_213846_(Component.m_237115_("feedback.mia.puzzle_box.no_eligible_puzzle"));
                else if (PuzzleBoxPlayerData.assign(player, process, puzzle.id())) {
                    changed = true;
                    player.m_213846_(Component.m_237110_("feedback.mia.puzzle_box.revealed", Component.m_237115_(process.nameKey())));
                }
            }
        }
        if (pending.m_128456_()) tag.m_128473_(PENDING_ANALYSES); else tag.m_128365_(PENDING_ANALYSES, pending);
        cleanEmptyTag(box, tag);
        // True only when at least one new assignment was stored; feedback messages alone do not
        // count.
        return changed;
    }

    private static void cleanEmptyTag(ItemStack box, CompoundTag tag) {
        if (tag.m_128456_()) box.m_41751_(null);
    }
}
