/*
 * Defines the spells subtree, whose commands act on the player who runs them. Three spells share
 * one generic clear_cd handler keyed by each spell's private cooldown id. Storm and
 * star_of_calvaria have their own handlers that call their own services. Every handler hands the
 * work to a service and sends a translated confirmation only when that service returns true.
 */
package com.belbevan.mia.command;

import com.belbevan.mia.combat.StarOfCalvariaService;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class SpellCommands {
    private SpellCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // The requires predicate sits on the spells node itself, so it gates every child listed
        // below; a source that fails it can reach none of them.
        return Commands.m_82127_("spells")
                .requires(source -> source.m_6761_(2))
                .then(clearCooldown("firmament_linkage", FirmamentLinkageShape.PRIVATE_COOLDOWN_ID))
                .then(clearCooldown("water_mirror", WaterMirrorShape.PRIVATE_COOLDOWN_ID))
                .then(clearCooldown("distant_sea_of_frost", DistantSeaOfFrostShape.PRIVATE_COOLDOWN_ID))
                .then(Commands.m_82127_("storm")
                        .then(Commands.m_82127_("clear_cd")
                                .executes(SpellCommands::clearStormCooldown)))
                .then(Commands.m_82127_("star_of_calvaria")
                        .then(Commands.m_82127_("complete_preparation")
                                .executes(SpellCommands::completeStarPreparation)));
    }

    /**
     * Builds the spellName clear_cd pair for one spell; the lambda captures cooldownId, so each
     * spell's node clears only that spell's own cooldown.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> clearCooldown(
            String spellName,
            ResourceLocation cooldownId
    ) {
        return Commands.m_82127_(spellName)
                .then(Commands.m_82127_("clear_cd")
                        .executes(context -> clearCooldown(context, cooldownId)));
    }

    /**
     * Returns 1 after clearing the cooldown and messaging the player, or 0 with no message when
     * the service reports false; the declared CommandSyntaxException lets a failure while
     * resolving the player pass up to the dispatcher instead of being handled here.
     */
    private static int clearCooldown(
            CommandContext<CommandSourceStack> context,
            ResourceLocation cooldownId
    ) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        if (!PrivateSpellCooldownService.clearCooldown(player, cooldownId)) {
            return 0;
        }
        player.m_213846_(Component.m_237115_("message.mia.spells.cooldown_cleared"));
        return 1;
    }

    /**
     * Storm's special cooldown is cleared through the off-field cast service rather than by a
     * cooldown id, so it cannot reuse the generic handler, but it follows the same 1-or-0 result
     * rule.
     */
    private static int clearStormCooldown(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        if (!OffFieldCastService.clearStormSpecialCooldown(player)) {
            return 0;
        }
        player.m_213846_(Component.m_237115_("message.mia.spells.cooldown_cleared"));
        return 1;
    }

    /**
     * A false result from the star service returns 0 silently, so the caller sees the failure
     * without any chat message.
     */
    private static int completeStarPreparation(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        if (!StarOfCalvariaService.completePreparation(player)) {
            return 0;
        }
        player.m_213846_(Component.m_237115_("message.mia.spells.star_of_calvaria.preparation_completed"));
        return 1;
    }
}
