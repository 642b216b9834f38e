/*
 * Moves a player's puzzle-box analysis for one process forward and reports each outcome as a
 * Result instead of throwing. reveal assigns a puzzle, or replaces a revealed one the world
 * catalog no longer offers. unlock unlocks the revealed puzzle, or first picks one when none is
 * revealed. Both methods check the config switch, read the player's current analysis and share
 * selectPuzzle, which draws at random from the world catalog while skipping puzzles already
 * assigned to the player.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.config.MIACommonConfig;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class PuzzleBoxProgress {
    private PuzzleBoxProgress() {
    }

    public static Result reveal(final ServerPlayer player, final PuzzleBoxProcess process) {
        if (!MIACommonConfig.PUZZLE_BOX_ENABLED.get()) {
            return Result.DISABLED;
        }

        final PuzzleBoxPlayerData.Analysis current = PuzzleBoxPlayerData.analysis(player, process);
        if (current.solved()) {
            return Result.NO_CHANGE;
        }

        PuzzleBoxWorldData worldData = PuzzleBoxWorldData.get(player.f_8924_);
        boolean refresh = current.revealed();
        // A revealed puzzle is kept while the catalog still holds it and its mod and answer item
        // exist; otherwise a new one is chosen and REFRESHED is returned.
        if (refresh && worldData.isCurrentlyAvailable(current.puzzle())) {
            return Result.NO_CHANGE;
        }

        PuzzleDefinition selected = selectPuzzle(player, worldData);
        if (selected == null) {
            return Result.NO_ELIGIBLE_PUZZLE;
        }

        PuzzleBoxPlayerData.setAnalysis(player, process, selected.id(), false);
        return refresh ? Result.REFRESHED : Result.REVEALED;
    }

    public static Result unlock(final ServerPlayer player, final PuzzleBoxProcess process) {
        if (!MIACommonConfig.PUZZLE_BOX_ENABLED.get()) {
            return Result.DISABLED;
        }

        final PuzzleBoxPlayerData.Analysis current = PuzzleBoxPlayerData.analysis(player, process);
        if (current.solved()) {
            return Result.NO_CHANGE;
        }

        // A revealed puzzle is unlocked without asking the catalog, so it can still unlock after
        // its entry stops being available.
        if (current.revealed()) {
            return PuzzleBoxPlayerData.unlock(player, process, current.puzzle())
                ? Result.UNLOCKED : Result.NO_CHANGE;
        }

        PuzzleBoxWorldData worldData = PuzzleBoxWorldData.get(player.f_8924_);
        PuzzleDefinition selected = selectPuzzle(player, worldData);
        if (selected == null) {
            return Result.NO_ELIGIBLE_PUZZLE;
        }

        return PuzzleBoxPlayerData.unlock(player, process, selected.id()) ? Result.UNLOCKED : Result.NO_CHANGE;
    }

    static PuzzleDefinition selectPuzzle(final ServerPlayer player, final PuzzleBoxWorldData worldData) {
        List<PuzzleDefinition> eligible = worldData.eligibleExcluding(PuzzleBoxPlayerData.assignedPuzzles(player));
        // With three eligible puzzles, a random index from 0 to 2 drawn from the player's random
        // source picks one; an empty list gives null, which callers turn into NO_ELIGIBLE_PUZZLE.
        return eligible.isEmpty() ? null : eligible.get(player.m_217043_().m_188503_(eligible.size()));
    }

    public enum Result {
        DISABLED,
        NO_CHANGE,
        NO_ELIGIBLE_PUZZLE,
        REVEALED,
        REFRESHED,
        UNLOCKED
    }
}
