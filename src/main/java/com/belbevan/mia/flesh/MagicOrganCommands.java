/*
 * Registers a "magic_organ" command tree: one branch installs an organ on the calling player, the
 * other reads, adds to or sets that player's lich marrow stack count. Each handler returns 1 when
 * it changes or reports something and 0 when it does nothing. State changes go through
 * FleshSublimationState and are followed by FleshSublimationAttributes.sync, and the player is
 * sent a feedback message.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.config.MIACommonConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.command.EnumArgument;

public final class MagicOrganCommands {

	private MagicOrganCommands() {}

	/**
	 * The "organ" argument is parsed into MagicOrganCommandOrgan values. The stack branch is only
	 * available while the permanent-bonus config flag is true. "add" accepts only values of 0 or
	 * more, while "set" accepts any int, negatives included.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		LiteralArgumentBuilder<CommandSourceStack> tree = Commands.m_82127_("magic_organ")
			.then(Commands.m_82127_("install")
				.then(Commands.m_82129_(
						"organ",
						EnumArgument.enumArgument(MagicOrganCommandOrgan.class))
					.executes(MagicOrganCommands::install)));

		return tree.then(Commands.m_82127_("lich_marrow_stack")
			.requires(source -> isPermanentLichMarrowBonusEnabled())
			.then(Commands.m_82127_("get")
				.executes(MagicOrganCommands::getLichMarrowStacks))
			.then(Commands.m_82127_("add")
				.then(Commands.m_82129_(
						"stack_num",
						IntegerArgumentType.integer(0))
					.executes(MagicOrganCommands::addLichMarrowStacks)))
			.then(Commands.m_82127_("set")
				.then(Commands.m_82129_(
						"stack_num",
						IntegerArgumentType.integer())
					.executes(MagicOrganCommands::setLichMarrowStacks))));
	}

	/**
	 * If the player already has the organ it returns 0 with no sync and no message. Otherwise the
	 * message key is built from the organ id, so an id of "heart" gives
	 * "feedback.ritual.flesh_sublimation.heart.success".
	 */
	private static int install(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().m_81375_();
		FleshOrgan organ = context.getArgument("organ", MagicOrganCommandOrgan.class).organ();
		if (FleshSublimationState.has(player, organ)) {
			return 0;
		}

		FleshSublimationState.install(player, organ);
		FleshSublimationAttributes.sync(player);
		player.m_213846_(Component.m_237115_(
			"feedback.ritual.flesh_sublimation." + organ.id() + ".success"));
		return 1;
	}

	private static int getLichMarrowStacks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().m_81375_();
		// The flag is read again here as well as in the branch's requirement; when it is false
		// nothing is sent and 0 is returned.
		if (!isPermanentLichMarrowBonusEnabled()) {
			return 0;
		}

		player.m_213846_(FleshSublimationMessages.lichMarrowKillBonus(
			FleshSublimationState.lichStacks(player)));
		return 1;
	}

	private static int addLichMarrowStacks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().m_81375_();
		if (!isPermanentLichMarrowBonusEnabled()) {
			return 0;
		}

		int stackNum = IntegerArgumentType.getInteger(context, "stack_num");
		// A false result means the stacks were not changed, so attributes are not synced and no
		// message is sent.
		if (!FleshSublimationState.addLichStacks(player, stackNum)) {
			return 0;
		}
		return reportUpdatedLichMarrowStacks(player);
	}

	private static int setLichMarrowStacks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().m_81375_();
		if (!isPermanentLichMarrowBonusEnabled()) {
			return 0;
		}

		int stackNum = IntegerArgumentType.getInteger(context, "stack_num");
		if (!FleshSublimationState.setLichStacks(player, stackNum)) {
			return 0;
		}
		return reportUpdatedLichMarrowStacks(player);
	}

	/**
	 * Attributes are synced before the new stack count is read and sent, so they match the count
	 * shown.
	 */
	private static int reportUpdatedLichMarrowStacks(ServerPlayer player) {
		FleshSublimationAttributes.sync(player);
		player.m_213846_(FleshSublimationMessages.lichMarrowKillBonus(
			FleshSublimationState.lichStacks(player)));
		return 1;
	}

	/**
	 * The config value is read on every call, so a changed setting takes effect on the next
	 * command.
	 */
	private static boolean isPermanentLichMarrowBonusEnabled() {
		return MIACommonConfig.FLESH_LICH_MARROW_ENABLE_PERMANENT_SPELL_DAMAGE_BONUS.get();
	}
}
