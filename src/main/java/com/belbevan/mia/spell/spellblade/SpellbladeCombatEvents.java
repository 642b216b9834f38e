/*
 * Applies the active spellblade context to combat events whose source's m_7639_() is a player. At
 * hurt time it scales the amount dealt to the primary target. At damage time it spawns impact
 * particles and applies an affinity-specific effect that uses the event's amount. Both handlers
 * act only while SpellbladeAttackContext holds a context for that player, and only on the
 * context's primary target, so other entities hit in the same swing are left unchanged.
 */
package com.belbevan.mia.spell.spellblade;

import com.mna.api.affinity.Affinity;

import java.util.ArrayList;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellbladeCombatEvents {
    private SpellbladeCombatEvents() {
    }

    /**
     * HIGHEST priority runs the scaling before hurt listeners of lower priority, so those
     * listeners see the already multiplied amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }
        SpellbladeAttackContext ctx = SpellbladeAttackContext.get(player);
        if (ctx != null && ctx.isPrimaryTarget(event.getEntity())) {
            event.setAmount(event.getAmount() * ctx.hurtMultiplier());
        }
    }

    /**
     * Uses event.getAmount() at damage time, the value BLOOD bases its healing on.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }
        SpellbladeAttackContext ctx = SpellbladeAttackContext.get(player);
        if (ctx != null && ctx.isPrimaryTarget(event.getEntity())) {
            SpellbladeParticles.spawnOnslaughtImpact(event.getEntity(), ctx.affinity());
            applyAffinityEffect(player, event.getEntity(), ctx.affinity(), event.getAmount());
        }
    }

    /**
     * Affinities without a case do nothing. ICE gives one 60-tick effect at amplifier 4, and
     * LIGHTNING gives two 40-tick effects at amplifiers 9 and 4.
     */
    static void applyAffinityEffect(Player player, LivingEntity target, Affinity affinity, float finalDamage) {
        switch (affinity) {
            case ICE -> target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 4));
            case FIRE -> knockAway(player, target, 1.0);
            case LIGHTNING -> {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 9));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 4));
            }
            // Passes 10% of the damage to player.m_5634_, so 8 damage gives 0.8.
            case BLOOD -> player.m_5634_(finalDamage * 0.10F);
            case ARCANE -> removeBeneficialEffects(target, 2);
            default -> {
            }
        }
    }

    private static void knockAway(Player player, LivingEntity target, double strength) {
        // The two direction arguments are the player-minus-target differences of m_20185_ and
        // m_20189_.
        target.m_147240_(strength, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
    }

    private static void removeBeneficialEffects(LivingEntity target, int maxEffects) {
        int removed = 0;
        // Loops over a copy of m_21220_'s result, so removals made through m_21195_ cannot disturb
        // the loop. Only removals that m_21195_ reports as true count toward maxEffects. With
        // maxEffects 2 and three beneficial effects, the one reached last in iteration order is
        // kept.
        for (MobEffectInstance effect : new ArrayList<>(target.m_21220_())) {
            if (removed >= maxEffects) {
                return;
            }
            if (effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL && target.m_21195_(effect.m_19544_())) {
                removed++;
            }
        }
    }
}
