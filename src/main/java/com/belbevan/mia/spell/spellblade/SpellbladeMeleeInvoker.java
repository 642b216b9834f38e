/*
 * Performs one spellblade melee strike inside SpellDamageContext.run. It saves the value from
 * SpellbladeCooldowns, pushes a SpellbladeAttackContext and calls player.m_5706_(target). It then
 * clears the context and restores the saved value, even if the call throws. Water and ice strikes
 * with a positive radius then go on to SpellbladeResonance.sweep.
 */
package com.belbevan.mia.spell.spellblade;

import com.belbevan.mia.flesh.SpellDamageContext;
import com.mna.api.affinity.Affinity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpellbladeMeleeInvoker {
    private SpellbladeMeleeInvoker() {
    }

    public static void attack(Player player, LivingEntity target, Affinity affinity, float damageMultiplier,
            double resonanceRadius) {
        SpellDamageContext.run(player, () -> {
            // Saved before the call so the strike leaves this value as it found it.
            int previousAttackStrengthTicker = SpellbladeCooldowns.getAttackStrengthTicker(player);
            SpellbladeAttackContext.push(player, target, affinity, damageMultiplier);
            try {
                player.m_5706_(target);
            } finally {
                SpellbladeAttackContext.clear(player);
                SpellbladeCooldowns.setAttackStrengthTicker(player, previousAttackStrengthTicker);
            }
            // Runs after clear, so the primary target's context is gone before the sweep starts.
            if (resonanceRadius > 0.0 && (affinity == Affinity.WATER || affinity == Affinity.ICE)) {
                SpellbladeResonance.sweep(player, target, affinity, damageMultiplier, resonanceRadius);
            }
        });
    }
}
