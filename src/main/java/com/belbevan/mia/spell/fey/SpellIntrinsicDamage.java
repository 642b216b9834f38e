/*
 * Deals one hit of a registry damage type to a living target on a caster's behalf and reports
 * whether m_6469_ accepted it. The hit runs inside SpellIFrameContext.runWithClearedIFrames and
 * SpellDamageContext.run.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.combat.SpellIFrameContext;
import com.belbevan.mia.flesh.SpellDamageContext;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SpellIntrinsicDamage {
    private SpellIntrinsicDamage() {}

    public static boolean apply(Player caster, Entity direct, LivingEntity target,
                                ResourceKey<DamageType> type, float amount) {
        // No hit happens if the level's m_5776_() holds, the amount is not positive, or
        // target.m_6084_() is false.
        if (caster.m_9236_().m_5776_() || amount <= 0 || !target.m_6084_()) return false;
        DamageSource source = new DamageSource(caster.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(type), direct, caster);
        return SpellIFrameContext.runWithClearedIFrames(target, () -> {
            // A one-element array carries the result out of the lambda, whose captured locals
            // cannot be reassigned.
            boolean[] accepted = {false};
            SpellDamageContext.run(caster, () -> accepted[0] = target.m_6469_(source, amount));
            return accepted[0];
        });
    }
}
