/*
 * Deals extra damage from a player to a target, using either the PURGATORIAL or the TRUE damage
 * type through one private apply. When PuzzleBoxActivation.hasRelic reports INFINITE_LAVA_JUG for
 * the attacker, the amount is multiplied by a config value. The hurt call then runs inside
 * SupplementalDamageContext.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.puzzlebox.PuzzleBoxActivation;
import com.belbevan.mia.puzzlebox.PuzzleBoxRelics;
import com.belbevan.mia.registry.MIADamageTypes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PurgatorialDamage {
    private PurgatorialDamage() {
    }

    public static void apply(Player attacker, LivingEntity target, float amount) {
        apply(attacker, target, amount, MIADamageTypes.PURGATORIAL);
    }

    public static void applyTrueDamage(Player attacker, LivingEntity target, float amount) {
        apply(attacker, target, amount, MIADamageTypes.TRUE);
    }

    private static void apply(Player attacker, LivingEntity target, float amount,
            ResourceKey<DamageType> damageType) {
        // Nothing happens for a zero or negative amount, for a target whose m_6084_() is false, or
        // when the attacker's level reports m_5776_() as true.
        if (attacker.m_9236_().m_5776_() || amount <= 0.0F || !target.m_6084_()) {
            return;
        }
        float appliedAmount = PuzzleBoxActivation.hasRelic(attacker, PuzzleBoxRelics.INFINITE_LAVA_JUG)
                ? amount * MIACommonConfig.PUZZLE_BOX_PURGATORIAL_MULTIPLIER.get().floatValue()
                : amount;
        // The attacker is passed as both the direct and the causing entity of the source.
        DamageSource source = new DamageSource(attacker.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                        .m_246971_(damageType), attacker, attacker);
        SupplementalDamageContext.run(() -> target.m_6469_(source, appliedAmount));
    }
}
