/*
 * Forge event handlers keep the STEADY_STRIDES effect within SteadyStridesEffect.MAX_AMPLIFIER,
 * carry it across player clones, and cancel its removal unless MIAEffectProtection reports it as
 * authorized. On login and clone, a legacy modifier with a fixed UUID is converted into an effect
 * amplifier and then stripped, after which capExistingEffect trims an over-cap effect. Capping
 * denies the over-cap application and re-adds a clamped copy while the APPLYING_CAPPED_EFFECT
 * thread-local is set, so the Applicable handler lets that copy through instead of handling it
 * again. removeForSpell is the authorized route for taking the effect off.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.util.MIAEffectProtection;
import com.belbevan.mia.util.MIAEffectUtil;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteadyStridesEvents {
    /**
     * migrateLegacyModifier, onPlayerClone and removeLegacyModifier look up and strip the modifier
     * with this ID.
     */
    private static final UUID LEGACY_MODIFIER_ID = UUID.fromString("47e7e492-898c-4cd6-bad2-d4ec779b88c6");
    private static final double LEGACY_REDUCTION_PER_LEVEL = 0.05D;
    // Set while re-applying a capped copy so the Applicable handler lets it through.
    private static final ThreadLocal<Boolean> APPLYING_CAPPED_EFFECT = ThreadLocal.withInitial(() -> false);

    private SteadyStridesEvents() {
    }

    /**
     * Returns false without calling MIAEffectProtection when the m_21023_ check finds no effect;
     * otherwise it returns whatever removeAuthorized returns.
     */
    public static boolean removeForSpell(Player player) {
        if (!player.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get())) {
            return false;
        }
        return MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.STEADY_STRIDES.get());
    }

    public static void migrateLegacyModifier(Player player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) {
            return;
        }

        AttributeModifier legacy = movementSpeed.m_22111_(LEGACY_MODIFIER_ID);
        if (legacy == null) {
            return;
        }

        // An existing effect wins: the legacy amount is converted only when no effect is present,
        // but the modifier is removed in both cases.
        if (!player.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get())) {
            int amplifier = amplifierForLegacyModifier(legacy.m_22218_());
            // A result of -1 means the legacy amount was zero or positive, so no effect is added.
            if (amplifier >= 0) {
                MIAEffectUtil.forceAddPermanentEffect(player, MIAEffectRegistry.STEADY_STRIDES.get(),
                        amplifier, false, true, true, null);
            }
        }
        movementSpeed.m_22120_(LEGACY_MODIFIER_ID);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        // Migration runs before capping, so an effect created from the legacy modifier also goes
        // through capExistingEffect.
        migrateLegacyModifier(player);
        capExistingEffect(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player replacement = event.getEntity();

        MobEffectInstance originalEffect = original.m_21124_(MIAEffectRegistry.STEADY_STRIDES.get());
        // Without an effect on the original, its legacy modifier, if any, is converted into an
        // effect on the replacement, created with duration -1 and with the original passed in the
        // add call.
        if (originalEffect == null) {
            AttributeInstance oldSpeed = original.m_21051_(Attributes.f_22279_);
            AttributeModifier legacy = oldSpeed == null ? null : oldSpeed.m_22111_(LEGACY_MODIFIER_ID);
            if (legacy != null) {
                int amplifier = amplifierForLegacyModifier(legacy.m_22218_());
                if (amplifier >= 0) {
                    replacement.m_147215_(new MobEffectInstance(MIAEffectRegistry.STEADY_STRIDES.get(),
                            -1, amplifier, false, true, true), original);
                }
            }
        } else if (!replacement.m_21023_(MIAEffectRegistry.STEADY_STRIDES.get())) {
            replacement.m_147215_(new MobEffectInstance(originalEffect), original);
        }

        // Runs after the copy, so the replacement never keeps the legacy modifier alongside the
        // effect, and any copied instance is then capped.
        removeLegacyModifier(replacement);
        capExistingEffect(replacement);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void capAmplifier(MobEffectEvent.Applicable event) {
        MobEffectInstance instance = event.getEffectInstance();
        // Returns early on the m_5776_ side, for null or other effects, for amplifiers already
        // within the cap, and for the nested event raised by the re-add below.
        if (event.getEntity().m_9236_().m_5776_() || instance == null
                || instance.m_19544_() != MIAEffectRegistry.STEADY_STRIDES.get()
                || instance.m_19564_() <= SteadyStridesEffect.MAX_AMPLIFIER
                || APPLYING_CAPPED_EFFECT.get()) {
            return;
        }

        // The over-cap instance is denied, and a clamped copy is added directly with no source;
        // the flag makes this handler ignore the Applicable event that add raises.
        event.setResult(Event.Result.DENY);
        APPLYING_CAPPED_EFFECT.set(true);
        try {
            event.getEntity().m_147215_(cappedCopy(instance), null);
        } finally {
            // remove() in finally resets the flag even if adding the copy throws.
            APPLYING_CAPPED_EFFECT.remove();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventRemoval(MobEffectEvent.Remove event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null || instance.m_19544_() != MIAEffectRegistry.STEADY_STRIDES.get()) {
            return;
        }

        // Cancelling blocks every removal of this effect that was not first authorized through
        // MIAEffectProtection, as removeForSpell and capExistingEffect do.
        if (!MIAEffectProtection.isRemovalAuthorized(event.getEntity(), MIAEffectRegistry.STEADY_STRIDES.get())) {
            event.setCanceled(true);
        }
    }

    /**
     * Example: amount -0.15 gives reduction 0.15, round(3) - 1 = 2. Amount -2.0 gives 40 - 1 = 39,
     * capped to 18. Amount -0.01 gives round(0.2) - 1 = -1, raised to 0. A zero or positive amount
     * returns -1.
     */
    private static int amplifierForLegacyModifier(double amount) {
        double reduction = -amount;
        if (reduction <= 0.0D) {
            return -1;
        }
        return Math.min(SteadyStridesEffect.MAX_AMPLIFIER,
                Math.max(0, (int) Math.round(reduction / LEGACY_REDUCTION_PER_LEVEL) - 1));
    }

    private static void removeLegacyModifier(Player player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed != null) {
            movementSpeed.m_22120_(LEGACY_MODIFIER_ID);
        }
    }

    private static void capExistingEffect(Player player) {
        MobEffectInstance effect = player.m_21124_(MIAEffectRegistry.STEADY_STRIDES.get());
        if (effect == null || effect.m_19564_() <= SteadyStridesEffect.MAX_AMPLIFIER) {
            return;
        }

        // The copy is built from the current instance before it is removed.
        MobEffectInstance capped = cappedCopy(effect);
        // Removal must go through the authorized path; a plain removal would be cancelled by
        // preventRemoval.
        MIAEffectProtection.removeAuthorized(player, MIAEffectRegistry.STEADY_STRIDES.get());
        APPLYING_CAPPED_EFFECT.set(true);
        try {
            player.m_147215_(capped, null);
        } finally {
            APPLYING_CAPPED_EFFECT.remove();
        }
    }

    /**
     * Keeps the effect, its duration and the remaining three values from the source, changing only
     * the amplifier, which is clamped to 0..MAX_AMPLIFIER.
     */
    private static MobEffectInstance cappedCopy(MobEffectInstance effect) {
        return new MobEffectInstance(effect.m_19544_(), effect.m_19557_(),
                Math.max(0, Math.min(SteadyStridesEffect.MAX_AMPLIFIER, effect.m_19564_())),
                effect.m_19571_(), effect.m_19572_(), effect.m_19575_());
    }
}
