/*
 * Keeps frost statuses on living entities and the operations that change them. Chilled, Brittle
 * and Frozen are plain mob effects, while encrustation is a count of 1 to 6 stacks with an expiry
 * in ENCRUSTED. It is mirrored by an ENCRUSTED_WITH_FROST marker effect (amplifier = stacks - 1)
 * and by three attribute modifiers. Reaching 7 stacks becomes an idea-freeze: FROZEN plus an
 * IDEA_FROZEN_UNTIL entry that keeps isEffectivelyFrozen true until its time. Maps keyed by
 * m_20148_() are rebuilt from the marker, expired lazily on read, pruned and cleared.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.entity.FrozenAnchorEntity;
import com.belbevan.mia.registry.EntityRegistry;
import com.belbevan.mia.registry.MIAEffectRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class FrostStatusService {
    /**
     * Written to m_146917_ on freezing, and refreshed by FrostStatusEvents every
     * FROZEN_TICK_REFRESH_INTERVAL (5) ticks.
     */
    public static final int FROZEN_TICKS = 200;
    public static final int FROZEN_TICK_REFRESH_INTERVAL = 5;
    /**
     * 20 * 6 = 120 ticks for the Soaked-on-Chilled reaction; FROZEN_FROM_ENCRUSTED is 20 * 12 =
     * 240 for a freeze reached at 7 stacks.
     */
    public static final int FROZEN_FROM_REACTION = 20 * 6;
    public static final int FROZEN_FROM_ENCRUSTED = 20 * 12;
    public static final int BRITTLE_DURATION = 20 * 18;
    public static final int CHILLED_DURATION = 20 * 12;
    /**
     * Registry key checked by isIceTomb; a frozen entity already riding that type keeps it and
     * gets no anchor.
     */
    private static final ResourceLocation ISS_ICE_TOMB = new ResourceLocation("irons_spellbooks", "ice_tomb");
    /**
     * Fixed modifier UUIDs let syncModifier find and replace its own modifier on each attribute
     * rather than add another one every time.
     */
    private static final UUID ENCRUSTED_MOVEMENT_SPEED =
            UUID.fromString("a2bb77ea-4f3b-4d0b-9637-4aa8bbdbf5e0");
    private static final UUID ENCRUSTED_ATTACK_SPEED =
            UUID.fromString("a4cb6d7e-f7b3-4b89-9df5-96f47859be9c");
    private static final UUID ENCRUSTED_ATTACK_DAMAGE =
            UUID.fromString("d401bd6f-4b40-4fc8-9ab9-4c0e4a7d82d5");
    /**
     * Expiry values are absolute, on the m_46467_() scale of the entity's m_9236_().
     */
    private static final Map<UUID, EncrustedState> ENCRUSTED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> IDEA_FROZEN_UNTIL = new ConcurrentHashMap<>();
    /**
     * UUIDs whose marker effect applyEncrustedMarker is applying at this moment; FrostStatusEvents
     * reads this to let that application pass.
     */
    private static final Set<UUID> INTERNAL_ENCRUSTED_MARKER_APPLICATIONS = ConcurrentHashMap.newKeySet();

    private FrostStatusService() {
    }

    public static boolean isChilled(LivingEntity entity) {
        return entity.m_21023_(MIAEffectRegistry.CHILLED.get());
    }

    public static boolean isFrozen(LivingEntity entity) {
        return entity.m_21023_(MIAEffectRegistry.FROZEN.get());
    }

    public static boolean isIdeaFrozen(LivingEntity entity) {
        // Expires lazily: once m_46467_() reaches the stored value (stored 1200, current 1200) the
        // result is false. remove(key, value) drops the entry only if it still holds that value,
        // so a newer applyIdeaFrozen made in between survives.
        Long until = IDEA_FROZEN_UNTIL.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        if (entity.m_9236_().m_46467_() >= until) {
            IDEA_FROZEN_UNTIL.remove(entity.m_20148_(), until);
            if (!isFrozen(entity) && !isEncrusted(entity)) {
                entity.m_146917_(0);
            }
            return false;
        }
        return true;
    }

    public static boolean isEffectivelyFrozen(LivingEntity entity) {
        return isFrozen(entity) || isIdeaFrozen(entity);
    }

    public static boolean isBrittle(LivingEntity entity) {
        return entity.m_21023_(MIAEffectRegistry.BRITTLE.get());
    }

    public static boolean isEncrusted(LivingEntity entity) {
        // May rebuild state from the marker effect, and clears everything through clearEncrusted
        // once the expiry is reached.
        EncrustedState state = encrustedState(entity);
        if (state == null) {
            return false;
        }
        if (entity.m_9236_().m_46467_() >= state.expiresAt()) {
            clearEncrusted(entity);
            return false;
        }
        return state.stacks() > 0;
    }

    public static int getEncrustedStacks(LivingEntity entity) {
        // isEncrusted runs first, so expired state reads as 0 and encrustedState is non-null on
        // the true branch.
        return isEncrusted(entity) ? encrustedState(entity).stacks() : 0;
    }

    public static int getEncrustedFrozenTicks(LivingEntity entity) {
        return 20 * getEncrustedStacks(entity);
    }

    public static void applyChilled(LivingEntity target, int duration, @Nullable Entity source) {
        target.m_147207_(new MobEffectInstance(
                MIAEffectRegistry.CHILLED.get(),
                duration,
                0,
                false,
                true,
                true
        ), source);
    }

    public static void applyBrittle(LivingEntity target, int duration, @Nullable Entity source) {
        target.m_147207_(new MobEffectInstance(
                MIAEffectRegistry.BRITTLE.get(),
                duration,
                0,
                false,
                true,
                true
        ), source);
    }

    public static void applyFrozen(LivingEntity target, int duration, @Nullable Entity source) {
        // Clears encrustation with its modifiers and marker, then sets m_146917_ to FROZEN_TICKS
        // before adding FROZEN.
        clearEncrusted(target);
        target.m_146917_(FROZEN_TICKS);
        target.m_147207_(new MobEffectInstance(
                MIAEffectRegistry.FROZEN.get(),
                duration,
                0,
                false,
                true,
                true
        ), source);
    }

    public static void applyIdeaFrozen(LivingEntity target, int duration, @Nullable Entity source) {
        if (target.m_9236_().m_5776_()) {
            return;
        }
        clearEncrusted(target);
        target.m_146917_(FROZEN_TICKS);
        // A duration of 0 is clamped to 1, so the stored expiry is still one step past the current
        // m_46467_(); the same clamped value becomes the FROZEN effect's duration.
        int markerDuration = Math.max(1, duration);
        IDEA_FROZEN_UNTIL.put(target.m_20148_(), target.m_9236_().m_46467_() + markerDuration);
        target.m_147207_(new MobEffectInstance(
                MIAEffectRegistry.FROZEN.get(),
                markerDuration,
                0,
                false,
                true,
                true
        ), source);
    }

    public static void clearIdeaFrozen(LivingEntity target) {
        IDEA_FROZEN_UNTIL.remove(target.m_20148_());
        if (!isFrozen(target) && !isEncrusted(target)) {
            target.m_146917_(0);
        }
    }

    public static void addEncrustedStack(LivingEntity target, int duration, @Nullable Entity source) {
        // Example: 2 stacks become 3; from 6, the next call reaches 7 and freezes the target.
        setEncrustedStacks(target, getEncrustedStacks(target) + 1, duration, source);
    }

    /**
     * Returns true only when this call froze the target; every other path returns false.
     */
    public static boolean setEncrustedStacks(
            LivingEntity target,
            int stacks,
            int duration,
            @Nullable Entity source
    ) {
        // Effectively frozen targets take no stacks at all.
        if (target.m_9236_().m_5776_() || isEffectivelyFrozen(target)) {
            return false;
        }
        // Seven or more stacks become a 240-tick idea-freeze instead of stored stacks.
        if (stacks >= 7) {
            clearEncrusted(target);
            applyIdeaFrozen(target, FROZEN_FROM_ENCRUSTED, source);
            return true;
        }

        if (stacks <= 0) {
            clearEncrusted(target);
            return false;
        }

        EncrustedState old = encrustedState(target);
        // Expiry never shortens: with an old expiry of 500, a current value of 100 and duration
        // 200, the new 300 loses to 500. The marker effect below still gets the new duration, not
        // the expiry that was kept.
        long expiry = target.m_9236_().m_46467_() + Math.max(1, duration);
        if (old != null) {
            expiry = Math.max(expiry, old.expiresAt());
        }
        ENCRUSTED.put(target.m_20148_(), new EncrustedState(Math.min(6, stacks), expiry));
        syncEncrustedModifiers(target, Math.min(6, stacks));
        applyEncrustedMarker(target, Math.min(6, stacks), Math.max(1, duration), source);
        return false;
    }

    static boolean isApplyingEncrustedMarker(LivingEntity target) {
        return INTERNAL_ENCRUSTED_MARKER_APPLICATIONS.contains(target.m_20148_());
    }

    private static void applyEncrustedMarker(
            LivingEntity target,
            int stacks,
            int duration,
            @Nullable Entity source
    ) {
        UUID id = target.m_20148_();
        // add returns false when this UUID is already mid-application, so a nested call returns
        // instead of applying the marker again.
        if (!INTERNAL_ENCRUSTED_MARKER_APPLICATIONS.add(id)) {
            return;
        }
        try {
            target.m_147207_(new MobEffectInstance(
                    MIAEffectRegistry.ENCRUSTED_WITH_FROST.get(),
                    duration,
                    stacks - 1,
                    false,
                    true,
                    true
            ), source);
        } finally {
            // finally removes the UUID even when m_147207_ throws, so isApplyingEncrustedMarker
            // does not stay true.
            INTERNAL_ENCRUSTED_MARKER_APPLICATIONS.remove(id);
        }
    }

    public static void clearEncrusted(LivingEntity target) {
        ENCRUSTED.remove(target.m_20148_());
        syncEncrustedModifiers(target, 0);
        target.m_21195_(MIAEffectRegistry.ENCRUSTED_WITH_FROST.get());
    }

    public static void prune(MinecraftServer server) {
        // Iterates over copies of the key sets; each lookup scans every level from m_129785_(), so
        // the cost grows with entries times levels.
        for (UUID id : new HashSet<>(ENCRUSTED.keySet())) {
            if (findLoadedEntity(server, id) == null) {
                ENCRUSTED.remove(id);
            }
        }
        for (UUID id : new HashSet<>(IDEA_FROZEN_UNTIL.keySet())) {
            if (findLoadedEntity(server, id) == null) {
                IDEA_FROZEN_UNTIL.remove(id);
            }
        }
    }

    public static void clearAll() {
        ENCRUSTED.clear();
        IDEA_FROZEN_UNTIL.clear();
        INTERNAL_ENCRUSTED_MARKER_APPLICATIONS.clear();
    }

    @Nullable
    private static LivingEntity findLoadedEntity(MinecraftServer server, UUID id) {
        // Returns the first LivingEntity match; a non-living match in one level does not stop the
        // scan of later levels.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    @Nullable
    private static EncrustedState encrustedState(LivingEntity entity) {
        EncrustedState state = ENCRUSTED.get(entity.m_20148_());
        if (state != null) {
            return state;
        }

        // With no map entry, e.g. after clearAll or prune, the marker is used instead: amplifier 2
        // and m_19557_() 100 rebuild as 3 stacks expiring 100 past the current m_46467_(), clamped
        // to 1..6 stacks, then stored with modifiers re-synced.
        MobEffectInstance marker = entity.m_21124_(MIAEffectRegistry.ENCRUSTED_WITH_FROST.get());
        if (marker == null) {
            return null;
        }

        state = new EncrustedState(
                Math.min(6, Math.max(1, marker.m_19564_() + 1)),
                entity.m_9236_().m_46467_() + Math.max(1, marker.m_19557_())
        );
        ENCRUSTED.put(entity.m_20148_(), state);
        syncEncrustedModifiers(entity, state.stacks());
        return state;
    }

    private static void syncEncrustedModifiers(LivingEntity target, int stacks) {
        // Each stack gives -0.15 on mia_encrusted_movement and mia_encrusted_attack_speed and
        // -0.10 on mia_encrusted_attack_damage, e.g. 3 stacks give -0.45, -0.45 and -0.30; 0
        // stacks removes all three.
        syncModifier(
                target.m_21051_(Attributes.f_22279_),
                ENCRUSTED_MOVEMENT_SPEED,
                "mia_encrusted_movement",
                stacks > 0,
                -0.15D * stacks
        );
        syncModifier(
                target.m_21051_(Attributes.f_22283_),
                ENCRUSTED_ATTACK_SPEED,
                "mia_encrusted_attack_speed",
                stacks > 0,
                -0.15D * stacks
        );
        syncModifier(
                target.m_21051_(Attributes.f_22281_),
                ENCRUSTED_ATTACK_DAMAGE,
                "mia_encrusted_attack_damage",
                stacks > 0,
                -0.10D * stacks
        );
    }

    private static void syncModifier(
            @Nullable AttributeInstance instance,
            UUID id,
            String name,
            boolean active,
            double amount
    ) {
        if (instance == null) {
            return;
        }
        AttributeModifier old = instance.m_22111_(id);
        if (!active) {
            if (old != null) {
                instance.m_22120_(id);
            }
            return;
        }
        if (old != null) {
            // Replace the existing modifier so its amount follows the current stack count.
            instance.m_22120_(id);
        }
        // MULTIPLY_TOTAL multiplies the final value by (1 + amount), so -0.45 leaves 55 percent.
        instance.m_22118_(new AttributeModifier(
                id,
                name,
                amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    private record EncrustedState(int stacks, long expiresAt) {
    }

    public static void ensureFrozenAnchor(LivingEntity target) {
        // Only acts in a ServerLevel, and only while the target is effectively frozen.
        if (!(target.m_9236_() instanceof ServerLevel level) || !isEffectivelyFrozen(target)) {
            return;
        }

        Entity vehicle = target.m_20202_();
        // An ice tomb vehicle, or a FrozenAnchorEntity whose m_213877_() is false, is kept as it
        // is.
        if (vehicle != null && isIceTomb(vehicle)) {
            return;
        }
        if (vehicle instanceof FrozenAnchorEntity anchor && !anchor.m_213877_()) {
            return;
        }

        // Any other vehicle leads to m_8127_() before the new anchor is made.
        if (vehicle != null) {
            target.m_8127_();
        }

        FrozenAnchorEntity newAnchor = new FrozenAnchorEntity(EntityRegistry.FROZEN_ANCHOR.get(), level);
        newAnchor.prepareForPassenger(target);
        newAnchor.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        level.m_7967_(newAnchor);

        // If m_7998_ with force true returns false, the anchor just added to the level gets
        // m_146870_() rather than staying without the target.
        if (!target.m_7998_(newAnchor, true)) {
            newAnchor.m_146870_();
        }
    }

    public static boolean isIceTomb(Entity vehicle) {
        return ISS_ICE_TOMB.equals(ForgeRegistries.ENTITY_TYPES.getKey(vehicle.m_6095_()));
    }
}
