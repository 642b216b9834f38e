/*
 * Restores part of a spell's mana cost to a player who has the Faery Eye organ. The refund rate
 * grows with the world's wellspring generation multiplier for the shift affinity of the spell's
 * highest affinity, and a config maximum caps it.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.capabilities.worlddata.WorldMagicProvider;

import net.minecraft.world.entity.player.Player;

public final class FaeryEyeManaRefund {
    private FaeryEyeManaRefund() {
    }

    public static void refund(Player player, ISpellDefinition spell, ICastingResource manaPool, float manaRequired) {
        // Returns without refunding when m_5776_ holds for the player's m_9236_, when there is no
        // spell, or when the cost is zero or negative.
        if (player.m_9236_().m_5776_() || spell == null || manaRequired <= 0) {
            return;
        }
        // The affinity check is needed because the multiplier lookup below reads the highest
        // affinity's shift affinity.
        if (!FleshSublimationState.has(player, FleshOrgan.FAERY_EYE)
                || !MIACommonConfig.FLESH_FAERY_EYE_ENABLE_MANA_REFUND.get()
                || spell.getHighestAffinity() == null) {
            return;
        }

        // If the world has no magic capability, the multiplier falls back to 1, so the rate
        // becomes the per-multiplier config value alone.
        float multiplier = player.m_9236_().getCapability(WorldMagicProvider.MAGIC)
                .map(magic -> magic.getWellspringRegistry().getEldrinGenerationMultiplierFor(
                        player.m_20148_(),
                        player.m_9236_(),
                        spell.getHighestAffinity().getShiftAffinity()))
                .orElse(1F);
        // Example: a multiplier of 2 and a per-multiplier value of 0.1 give 0.2. Under a 0.5 cap
        // that stays 0.2, so a 50-mana spell gets 10 back.
        float refundRate = (float) Math.min(
                MIACommonConfig.FLESH_FAERY_EYE_MAX_MANA_REFUND.get(),
                multiplier * MIACommonConfig.FLESH_FAERY_EYE_MANA_REFUND_PER_GENERATION_MULTIPLIER.get());
        float refund = manaRequired * refundRate;
        // A zero or negative rate restores nothing, so the pool is never reduced here.
        if (refund > 0F) {
            manaPool.restore(refund);
        }
    }
}
