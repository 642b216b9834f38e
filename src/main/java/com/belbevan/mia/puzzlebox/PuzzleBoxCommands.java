/*
 * Builds the puzzle_box command tree with reveal and unlock subcommands, each taking a process
 * argument parsed from the PuzzleBoxProcess enum. The whole tree is available only while the
 * puzzle box config flag is on. Each handler resolves the source's player, calls the matching
 * PuzzleBoxProgress operation, and sends feedback for a success or for NO_ELIGIBLE_PUZZLE. It
 * returns 1 on success and 0 otherwise.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.config.MIACommonConfig;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.command.EnumArgument;

public final class PuzzleBoxCommands {
    private PuzzleBoxCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // The requirement predicate reads the config value each time it is tested, so changing the
        // flag changes availability without registering the tree again.
        return Commands.m_82127_("puzzle_box")
                .requires(sourceStack -> MIACommonConfig.PUZZLE_BOX_ENABLED.get())
                .then(Commands.m_82127_("reveal")
                        .then(Commands.m_82129_("process", EnumArgument.enumArgument(PuzzleBoxProcess.class))
                                .executes(PuzzleBoxCommands::reveal)))
                .then(Commands.m_82127_("unlock")
                        .then(Commands.m_82129_("process", EnumArgument.enumArgument(PuzzleBoxProcess.class))
                                .executes(PuzzleBoxCommands::unlock)));
    }

    private static int reveal(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        var process = context.getArgument("process", PuzzleBoxProcess.class);
        var result = PuzzleBoxProgress.reveal(player, process);
        // REFRESHED counts the same as REVEALED: both send the revealed message and return 1.
        // Results other than NO_ELIGIBLE_PUZZLE send no message at all.
        if (result == PuzzleBoxProgress.Result.REVEALED || result == PuzzleBoxProgress.Result.REFRESHED) {
            player.m_213846_(Component.m_237110_("feedback.mia.puzzle_box.revealed", Component.m_237115_(process.nameKey())));
        } else if (result == PuzzleBoxProgress.Result.NO_ELIGIBLE_PUZZLE) {
            player.m_213846_(Component.m_237115_("feedback.mia.puzzle_box.no_eligible_puzzle"));
        }
        // The returned count is the command result, so 0 marks the attempt as having changed
        // nothing.
        return result == PuzzleBoxProgress.Result.REVEALED || result == PuzzleBoxProgress.Result.REFRESHED ? 1 : 0;
    }

    private static int unlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        var process = context.getArgument("process", PuzzleBoxProcess.class);
        var result = PuzzleBoxProgress.unlock(player, process);
        // Only UNLOCKED counts as success here; any other result except NO_ELIGIBLE_PUZZLE is
        // silent and returns 0.
        if (result == PuzzleBoxProgress.Result.UNLOCKED) {
            player.m_213846_(Component.m_237110_("feedback.mia.puzzle_box.unlocked", Component.m_237115_(process.nameKey())));
        } else if (result == PuzzleBoxProgress.Result.NO_ELIGIBLE_PUZZLE) {
            player.m_213846_(Component.m_237115_("feedback.mia.puzzle_box.no_eligible_puzzle"));
        }
        return result == PuzzleBoxProgress.Result.UNLOCKED ? 1 : 0;
    }
}
