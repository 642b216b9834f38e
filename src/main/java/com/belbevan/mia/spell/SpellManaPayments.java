/*
 * Charges a player's casting resource for spells. consume checks hasEnough, then spends the cost
 * and passes the spell, resource and cost to FaeryEyeManaRefund.refund. consumeRaw takes the same
 * path without the refund call. consumeRepeaterComponent scales the cost by
 * REPEATER_COMPONENT_MULTIPLIER and delegates to consume. Each returns true when paid or when
 * player.m_150110_().f_35937_ is set, and false with nothing charged when the capability is absent
 * or the balance is short.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.flesh.FaeryEyeManaRefund;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * Shared helpers for spells that spend mana.
 *
 * <p>Repeater components are charged at half rate.</p>
 */
public final class SpellManaPayments {
    /**
     * A component costing 10 is charged 5 through consumeRepeaterComponent.
     */
    public static final float REPEATER_COMPONENT_MULTIPLIER = 0.5f;

    private SpellManaPayments() {
    }

    public static boolean consume(Player player, @Nullable ISpellDefinition spell, float cost) {
        if (player.m_150110_().f_35937_) {
            return true;
        }

        // orElse(null) sends a player without the capability to the false branch instead of
        // throwing.
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        if (magic != null && magic.getCastingResource().hasEnough(player, cost)) {
            magic.getCastingResource().consume(player, cost);
            // Runs only after a successful charge, with the same cost that was just spent.
            FaeryEyeManaRefund.refund(player, spell, magic.getCastingResource(), cost);
            return true;
        }
        return false;
    }

    public static boolean consumeRaw(Player player, float cost) {
        if (player.m_150110_().f_35937_) {
            return true;
        }
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        if (magic != null && magic.getCastingResource().hasEnough(player, cost)) {
            magic.getCastingResource().consume(player, cost);
            return true;
        }
        return false;
    }

    public static boolean consumeRepeaterComponent(Player player, @Nullable ISpellDefinition spell, float componentCost) {
        return consume(player, spell, componentCost * REPEATER_COMPONENT_MULTIPLIER);
    }
}
