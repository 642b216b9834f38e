/*
 * Forge handlers that turn frost effects into FrostStatusService bookkeeping and apply what
 * follows from them in combat. Incoming encrusted effects are denied and stored as stacks, Soaked
 * on a Chilled target becomes Frozen, and m_146917_ is reset to 0 when the last frost state ends.
 * Each living tick runs containment, refreshes a frozen entity's m_146917_ and anchor, or ends
 * encrustation. Damage is rescaled by elemental interactions and can shatter a freeze, and attacks
 * from frozen or contained attackers are canceled. Server ticks prune the service's maps, and
 * server stop clears them.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.MIADamageTypes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mna.api.effects.MAEffects;
import com.mna.api.entities.DamageHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrostStatusEvents {
    private FrostStatusEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Like each entity handler in this class, it returns early when m_9236_().m_5776_() is
        // true.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        LivingEntity target = event.getEntity();
        MobEffectInstance incoming = event.getEffectInstance();
        if (incoming == null) {
            return;
        }

        MobEffect effect = incoming.m_19544_();
        // An encrusted effect from outside is denied and stored as stacks instead: amplifier 2
        // becomes 3 stacks through setEncrustedStacks, which keeps the incoming duration and
        // freezes at 7.
        if (effect == MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()) {
            // setEncrustedStacks re-applies the marker effect itself, which fires this event
            // again; without this check that marker would be denied and converted again,
            // recursing.
            if (FrostStatusService.isApplyingEncrustedMarker(target)) {
                return;
            }
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
            FrostStatusService.setEncrustedStacks(target, incoming.m_19564_() + 1, incoming.m_19557_(), null);
        } else if (effect == MIAEffectRegistry.FROZEN.get()) {
            // Gaining FROZEN drops encrusted stacks, their modifiers and their marker, as
            // applyFrozen also does.
            FrostStatusService.clearEncrusted(target);
        } else if (effect == MAEffects.SOAKED && FrostStatusService.isChilled(target)) {
            // Soaked meeting Chilled is a reaction: Soaked is refused, Chilled is removed, and
            // FROZEN is applied for FROZEN_FROM_REACTION (120) ticks.
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
            target.m_21195_(MIAEffectRegistry.CHILLED.get());
            FrostStatusService.applyFrozen(target, FrostStatusService.FROZEN_FROM_REACTION, null);
        }
    }

    /**
     * LOWEST priority plus the isCanceled check means only a removal that no other listener
     * canceled can reset m_146917_.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        if (event.getEntity().m_9236_().m_5776_() || event.isCanceled()) {
            return;
        }

        MobEffectInstance removedInstance = event.getEffectInstance();
        if (removedInstance == null) {
            return;
        }

        MobEffect removed = removedInstance.m_19544_();
        if (removed != MIAEffectRegistry.FROZEN.get() && removed != MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()) {
            return;
        }

        LivingEntity target = event.getEntity();
        // Resets only when the removed effect was the last frost state: removing FROZEN while
        // still encrusted or idea-frozen, or removing the encrusted effect while still FROZEN or
        // idea-frozen, leaves m_146917_ alone.
        if ((removed == MIAEffectRegistry.FROZEN.get()
                && !FrostStatusService.isEncrusted(target)
                && !FrostStatusService.isIdeaFrozen(target))
                || (removed == MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()
                && !FrostStatusService.isFrozen(target)
                && !FrostStatusService.isIdeaFrozen(target))) {
            target.m_146917_(0);
        }
    }

    /**
     * Applies the same last-frost-state rule as onEffectRemoved, because an effect can also end by
     * running out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        MobEffectInstance expiredInstance = event.getEffectInstance();
        if (expiredInstance == null) {
            return;
        }

        MobEffect expired = expiredInstance.m_19544_();
        if (expired != MIAEffectRegistry.FROZEN.get() && expired != MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()) {
            return;
        }

        LivingEntity target = event.getEntity();
        if ((expired == MIAEffectRegistry.FROZEN.get()
                && !FrostStatusService.isEncrusted(target)
                && !FrostStatusService.isIdeaFrozen(target))
                || (expired == MIAEffectRegistry.ENCRUSTED_WITH_FROST.get()
                && !FrostStatusService.isFrozen(target)
                && !FrostStatusService.isIdeaFrozen(target))) {
            target.m_146917_(0);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }

        // Containment takes precedence, so a contained entity that is also frozen only gets
        // tickSuppression.
        if (PhysicalContainmentService.isSuppressed(target)) {
            PhysicalContainmentService.tickSuppression(target);
        } else if (FrostStatusService.isEffectivelyFrozen(target)) {
            // Refreshing when f_19797_ is 0, 5, 10 and so on keeps m_146917_ at FROZEN_TICKS (200)
            // without writing it every tick.
            if (target.f_19797_ % FrostStatusService.FROZEN_TICK_REFRESH_INTERVAL == 0) {
                target.m_146917_(FrostStatusService.FROZEN_TICKS);
            }
            target.m_20095_();
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
            }
            // Checked every tick so that a frozen entity without a live anchor or ice tomb vehicle
            // gets one again.
            FrostStatusService.ensureFrozenAnchor(target);
        } else if (FrostStatusService.isEncrusted(target)) {
            if (target.f_19797_ % FrostStatusService.FROZEN_TICK_REFRESH_INTERVAL == 0) {
                // Encrusted entities get 20 per stack, e.g. 3 stacks give 60.
                target.m_146917_(FrostStatusService.getEncrustedFrozenTicks(target));
            }
            // A positive m_20094_() ends encrustation at once.
            if (target.m_20094_() > 0) {
                FrostStatusService.clearEncrusted(target);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; filtering to END prunes once per
        // tick.
        if (event.phase == TickEvent.Phase.END) {
            FrostStatusService.prune(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static, so without this they would carry over into a later server started
        // in the same process.
        FrostStatusService.clearAll();
        PhysicalContainmentService.clearAll();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Cancels when either the causing or the direct entity is frozen or contained, following a
        // projectile to its m_19749_() entity.
        if (isFrozenAttacker(event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        DamageSource source = event.getSource();
        boolean frozen = FrostStatusService.isEffectivelyFrozen(target);
        // A frozen target takes no damage at all from the f_268468_ or f_268444_ types.
        if (frozen && source.m_276093_(DamageTypes.f_268468_)) {
            event.setCanceled(true);
            return;
        }
        if (frozen && source.m_276093_(DamageTypes.f_268444_)) {
            event.setCanceled(true);
            return;
        }

        boolean frostDamage = source.m_276093_(DamageHelper.FROST);
        boolean lightningDamage = source.m_276093_(DamageHelper.LIGHTNING);
        boolean sonicDamage = source.m_276093_(DamageTypes.f_268679_);
        boolean bludgeoningDamage = source.m_276093_(MIADamageTypes.BLUDGEONING) || source.m_276093_(MIADamageTypes.SPELL_BLUDGEONING);
        boolean forceDamage = source.m_276093_(MIADamageTypes.FORCE);
        boolean fireDamage = source.m_276093_(DamageTypes.f_268631_);
        boolean chilled = FrostStatusService.isChilled(target);
        boolean soaked = target.m_21023_(MAEffects.SOAKED);
        boolean brittle = FrostStatusService.isBrittle(target);
        boolean arsonistsOil = ArsonistsOilService.isActive(target);
        // Arsonist's oil switches off the frost and lightning weaknesses, but sonic or bludgeoning
        // against brittle or frozen targets, and force against frozen ones, still double.
        boolean vulnerable = (!arsonistsOil && ((frostDamage && (chilled || soaked)) || (lightningDamage && soaked)))
                || ((sonicDamage || bludgeoningDamage) && (brittle || frozen))
                || (forceDamage && frozen);
        // An oiled target resists fire only while frozen; any other target resists it while
        // chilled, soaked or frozen.
        boolean resistant = fireDamage && (arsonistsOil ? frozen : chilled || soaked || frozen);
        boolean directFireVulnerability = fireDamage && arsonistsOil;

        if (vulnerable || resistant || directFireVulnerability) {
            // Factors combine: 10 fire damage on an oiled, frozen target is doubled and halved and
            // stays 10, while resistance alone turns 10 into 5.
            float multiplier = (vulnerable || directFireVulnerability) ? 2.0F : 1.0F;
            if (resistant) {
                multiplier *= 0.5F;
            }
            event.setAmount(event.getAmount() * multiplier);
        }

        // These hits shatter the freeze by removing FROZEN and the idea-freeze; frozen was read
        // earlier, so this same hit was still multiplied.
        if (frozen && (sonicDamage || bludgeoningDamage || forceDamage)) {
            target.m_21195_(MIAEffectRegistry.FROZEN.get());
            FrostStatusService.clearIdeaFrozen(target);
        }
    }

    private static boolean isFrozenAttacker(DamageSource source) {
        // visited is shared by both lookups, so an entity reached twice, or a projectile chain
        // that loops back, is checked once and the recursion ends.
        Set<Entity> visited = new HashSet<>();
        Entity attacker = source.m_7639_();
        Entity directAttacker = source.m_7640_();
        return isFrozenEntity(attacker, visited) || isFrozenEntity(directAttacker, visited);
    }

    private static boolean isFrozenEntity(Entity entity, Set<Entity> visited) {
        if (entity == null || !visited.add(entity)) {
            return false;
        }
        if (entity instanceof LivingEntity living && FrostStatusService.isEffectivelyFrozen(living)) {
            return true;
        }
        if (PhysicalContainmentService.isSuppressed(entity)) {
            return true;
        }
        // A projectile counts as frozen when its m_19749_() entity does, checked recursively.
        return entity instanceof Projectile projectile && isFrozenEntity(projectile.m_19749_(), visited);
    }
}
