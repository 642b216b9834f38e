/*
 * Enforces the effect's rules through Forge event handlers. Amplifiers above the cap are swapped
 * for a capped copy, and removal is cancelled unless MIAEffectProtection authorises it. While the
 * effect is present, the player's health is held at or below a cap derived from
 * TheBlackGrailEffect.healthFraction. applyForSpell and removeForSpell are the spell entry points.
 * The login, clone, dimension-change and tick handlers re-apply the health clamp, while the heal
 * and hurt handlers trim healing to the cap and shrink incoming damage by the same fraction.
 * Capped copies are re-added under a thread-local guard that capAmplifier checks.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.util.MIAEffectProtection;
import com.belbevan.mia.util.MIAEffectUtil;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheBlackGrailEvents {
    // Set while a capped copy is being re-added so capAmplifier does not intercept it again.
    private static final ThreadLocal<Boolean> APPLYING_CAPPED_EFFECT = ThreadLocal.withInitial(() -> false);

    private TheBlackGrailEvents() {
    }

    /**
     * Clamps the amplifier before the forced add, then clamps health at once so the new cap
     * applies without waiting for the next tick.
     */
    public static void applyForSpell(Player player, int amplifier, Player source) {
        MIAEffectUtil.forceAddPermanentEffect(
                player,
                MIAEffectRegistry.THE_BLACK_GRAIL.get(),
                TheBlackGrailEffect.clampAmplifier(amplifier),
                false,
                true,
                true,
                source
        );
        clampHealth(player);
    }

    public static boolean removeForSpell(Player player) {
        // Returns false without calling the protection helper when the player lacks the effect.
        // Otherwise the result is whatever removeAuthorized reports.
        if (!player.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get())) {
            return false;
        }

        return MIAEffectProtection.removeAuthorized(
                player,
                MIAEffectRegistry.THE_BLACK_GRAIL.get()
        );
    }

    /**
     * Runs at highest priority so an out-of-range instance is denied before other listeners act on
     * it. It returns early for other effects, for amplifiers already within 0 to 8 and while the
     * guard is set. An amplifier of 12 is denied and replaced by a copy at 8.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void capAmplifier(MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();

        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        if (instance == null || instance.m_19544_() != MIAEffectRegistry.THE_BLACK_GRAIL.get()) {
            return;
        }

        int clampedAmplifier = TheBlackGrailEffect.clampAmplifier(instance.m_19564_());
        if (instance.m_19564_() == clampedAmplifier || APPLYING_CAPPED_EFFECT.get()) {
            return;
        }

        event.setResult(Event.Result.DENY);

        // The guard is cleared in finally, so a re-add that throws cannot leave it set for later
        // events on this thread.
        APPLYING_CAPPED_EFFECT.set(true);
        try {
            event.getEntity().m_147215_(cappedCopy(instance), null);
        } finally {
            APPLYING_CAPPED_EFFECT.remove();
        }
    }

    /**
     * Cancels any removal of this effect that isRemovalAuthorized does not approve for the entity.
     * Removals of other effects are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRemoval(MobEffectEvent.Remove event) {
        MobEffectInstance instance = event.getEffectInstance();

        if (instance == null || instance.m_19544_() != MIAEffectRegistry.THE_BLACK_GRAIL.get()) {
            return;
        }

        if (!MIAEffectProtection.isRemovalAuthorized(event.getEntity(), MIAEffectRegistry.THE_BLACK_GRAIL.get())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        capExistingEffect(player);
        clampHealth(player);
    }

    /**
     * Copies the effect from the old player onto the replacement only when the replacement lacks
     * it, naming the old player as source. It then caps the amplifier and clamps health.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        MobEffectInstance originalEffect = event.getOriginal().m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        Player replacement = event.getEntity();

        if (originalEffect != null && !replacement.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get())) {
            replacement.m_147215_(new MobEffectInstance(originalEffect), event.getOriginal());
        }

        capExistingEffect(replacement);
        clampHealth(replacement);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clampHealth(event.getEntity());
    }

    /**
     * Clamps health in the END phase of every tick while the effect is present, so health raised
     * by any route is pulled back within one tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        if (event.player.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get())) {
            clampHealth(event.player);
        }
    }

    /**
     * With m_21233_ at 20 and amplifier 2, the cap is 20 × 0.7 = 14. At 12 health a heal of 5 is
     * cut to 2, and at 14 or above the heal is cancelled outright.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (player.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        MobEffectInstance effect = player.m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        if (effect == null) {
            return;
        }

        double cap = healthCap(player, effect);
        double remainingHeal = cap - player.m_21223_();

        if (remainingHeal <= 0.0D) {
            event.setCanceled(true);
            return;
        }

        if (event.getAmount() > remainingHeal) {
            event.setAmount((float) remainingHeal);
        }
    }

    /**
     * Runs at lowest priority and skips cancelled events, so the reduction applies to the amount
     * other listeners leave. Damage is multiplied by the same fraction as the health cap: at
     * amplifier 2, 10 becomes 7.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof Player player)) {
            return;
        }

        if (player.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        MobEffectInstance effect = player.m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        if (effect == null) {
            return;
        }

        double remaining = 1.0D - TheBlackGrailEffect.PER_LEVEL * TheBlackGrailEffect.level(effect.m_19564_());
        event.setAmount((float) Math.max(0.0D, event.getAmount() * remaining));
    }

    /**
     * Re-adds a capped copy only when the stored amplifier is out of range, under the same guard
     * that capAmplifier uses.
     */
    private static void capExistingEffect(Player player) {
        MobEffectInstance effect = player.m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        if (effect == null || effect.m_19564_() == TheBlackGrailEffect.clampAmplifier(effect.m_19564_())) {
            return;
        }

        APPLYING_CAPPED_EFFECT.set(true);
        try {
            player.m_147215_(cappedCopy(effect), null);
        } finally {
            APPLYING_CAPPED_EFFECT.remove();
        }

    }

    /**
     * Passes every value of the original to the constructor unchanged except the amplifier, which
     * is clamped.
     */
    private static MobEffectInstance cappedCopy(MobEffectInstance effect) {
        return new MobEffectInstance(
                effect.m_19544_(),
                effect.m_19557_(),
                TheBlackGrailEffect.clampAmplifier(effect.m_19564_()),
                effect.m_19571_(),
                effect.m_19572_(),
                effect.m_19575_()
        );
    }

    /**
     * Only ever lowers health. A value at or below the cap is left alone, and the written value is
     * floored at zero.
     */
    private static void clampHealth(Player player) {
        MobEffectInstance effect = player.m_21124_(MIAEffectRegistry.THE_BLACK_GRAIL.get());
        if (effect == null) {
            return;
        }

        double cap = healthCap(player, effect);
        if (player.m_21223_() > cap) {
            player.m_21153_((float) Math.max(0.0D, cap));
        }
    }

    /**
     * Returns m_21233_ times the level's fraction. Amplifier 0 keeps 90 percent of it, and
     * amplifier 8 or more keeps 10 percent.
     */
    private static double healthCap(Player player, MobEffectInstance effect) {
        return player.m_21233_() * TheBlackGrailEffect.healthFraction(effect.m_19564_());
    }
}
