/*
 * Applies puzzle-box damage from a player to a living target. apply builds a DamageSource from a
 * damage type id. Every hurt call runs inside SupplementalDamageContext, and optionally inside
 * SpellIFrameContext's cleared-immunity scope.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.combat.SpellIFrameContext;
import com.belbevan.mia.combat.SupplementalDamageContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class PuzzleBoxDamage {
    private PuzzleBoxDamage() {}

    public static boolean apply(Player attacker, Entity direct, LivingEntity target,
                                ResourceLocation damageTypeId, float damage, boolean ignoreImmunity) {
        // Returns false before building a source when damage is zero or negative or either of the
        // other guards fails.
        if (attacker.m_9236_().m_5776_() || damage <= 0.0F || !target.m_6084_()) return false;
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, damageTypeId);
        // The source takes direct as the direct entity and the attacker as the cause, and resolves
        // the type through the level's registry.
        DamageSource source = new DamageSource(attacker.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(key), direct, attacker);
        if (ignoreImmunity) {
            return SpellIFrameContext.runWithClearedIFrames(target,
                    () -> applySource(target, source, damage));
        }
        return applySource(target, source, damage);
    }

    public static boolean applyAttached(Player attacker, Entity direct, LivingEntity target,
                                        ResourceLocation damageTypeId, float damage) {
        // A counter value of 10 or less goes through apply as is; 11 or more runs the same call
        // with immunity cleared. Either way, apply gets ignoreImmunity false.
        if (target.f_19802_ <= 10)
            return apply(attacker, direct, target, damageTypeId, damage, false);
        return SpellIFrameContext.runWithClearedIFrames(target, () ->
                apply(attacker, direct, target, damageTypeId, damage, false));
    }

    private static boolean applySource(LivingEntity target, DamageSource source, float damage) {
        // A one-element array lets the lambda store the hurt result, since a lambda cannot assign
        // a local variable.
        boolean[] applied = {false};
        SupplementalDamageContext.run(() -> applied[0] = target.m_6469_(source, damage));
        return applied[0];
    }
}
