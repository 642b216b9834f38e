/*
 * Stores the state of an arrow "loaded" by a spell as an NBT payload in the caster's persistent
 * data, paired with a matching loaded-arrow mob effect. The payload counts as live only while the
 * effect for its mode is active. Each apply method clears previous loaded effects and payload,
 * grants one effect, then writes mode, magnitude, radius, mana cost and optionally a serialized
 * spell and brew. When an arrow is shot, snapshotActivePayload puts the live payload on the
 * projectile for getProjectilePayload to read. clearPayloadIfNoLoadedEffect drops the payload once
 * no loaded effect remains.
 */
package com.belbevan.mia.spell.arcane_archer;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.CastPotionReagentTracker;
import com.mna.api.affinity.Affinity;
import com.mna.api.spells.base.ISpellDefinition;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

public final class ArcaneArrowState {
    /**
     * Both keys hold the same string, so a payload written under PLAYER_DATA is the one read and
     * removed through ARROW_DATA on the player, and the arrow stores it under the same key.
     */
    public static final String ARROW_DATA = "mia_arcane_archer";
    public static final String PLAYER_DATA = "mia_arcane_archer";

    /**
     * Keys inside the payload compound.
     */
    public static final String MODE = "mode";
    public static final String MAGNITUDE = "magnitude";
    public static final String RADIUS = "radius";
    public static final String MANA_COST = "mana_cost";
    public static final String SPELL = "spell";
    public static final String SLAY_UNDEAD = "slay_undead";
    public static final String SLAY_ILLAGER = "slay_illager";
    public static final String SLAY_WATER_SENSITIVE = "slay_water_sensitive";
    public static final String SLAY_AQUATIC = "slay_aquatic";
    public static final String SLAY_ARTHROPOD = "slay_arthropod";
    public static final String FOCUSED_SHOT = "focused_shot";
    public static final String MANY_TARGETS = "many_targets";
    public static final String ARCANE_ARROW = "arcane_arrow";
    /**
     * Mana cost recorded for slaying and many-targets loads; arcane arrows record the caller's
     * component cost instead.
     */
    public static final float SIMPLE_TRIGGER_MANA_COST = 5.0f;

    private ArcaneArrowState() {
    }

    /**
     * The affinity picks a mode, and the method returns unchanged if that mode has no effect;
     * otherwise the payload stores magnitude with radius 0.
     */
    public static void applySlaying(LivingEntity player, Affinity affinity, int durationTicks, float magnitude) {
        String mode = modeForAffinity(affinity);
        RegistryObject<MobEffect> effect = effectForMode(mode);
        if (effect == null) {
            return;
        }

        clearLoadedEffects(player);
        player.getPersistentData().m_128473_(ARROW_DATA);
        player.m_7292_(new MobEffectInstance(effect.get(), durationTicks, 0, false, true, true));
        putPlayerPayload(player, mode, magnitude, 0.0f, SIMPLE_TRIGGER_MANA_COST, null, null);
    }

    /**
     * The bump count is stored as a float in the MAGNITUDE slot, with the radius in RADIUS.
     */
    public static void applyManyTargets(LivingEntity player, int durationTicks, int bumps, float radius) {
        clearLoadedEffects(player);
        player.getPersistentData().m_128473_(ARROW_DATA);
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.LOADED_ARROW_OF_MANY_TARGETS.get(),
                durationTicks, 0, false, true, true));
        putPlayerPayload(player, MANY_TARGETS, bumps, radius, SIMPLE_TRIGGER_MANA_COST, null, null);
    }

    /**
     * Serializes the spell before touching effects, then records the cast-potion brew when one is
     * available.
     */
    public static void applyArcaneArrow(LivingEntity player, int durationTicks, ISpellDefinition spell, float componentManaCost) {
        CompoundTag serializedSpell = new CompoundTag();
        spell.writeToNBT(serializedSpell);

        clearLoadedEffects(player);
        player.getPersistentData().m_128473_(ARROW_DATA);
        player.m_7292_(new MobEffectInstance(MIAEffectRegistry.LOADED_ARCANE_ARROW.get(),
                durationTicks, 0, false, true, true));

        CompoundTag reagent = null;
        // Only a Player has a tracked reagent, so other entities never store a brew.
        if (spell.containsPart(SpellRegistry.CAST_POTION) && player instanceof Player owner) {
            ItemStack brew = CastPotionReagentTracker.getReagent(owner);
            if (!brew.m_41619_()) {
                reagent = brew.m_41739_(new CompoundTag());
            }
        }

        putPlayerPayload(player, ARCANE_ARROW, 0.0f, 0.0f, componentManaCost, serializedSpell, reagent);
    }

    /**
     * Overload for players and arrows that forwards to the general form.
     */
    public static void snapshotActivePayload(Player player, AbstractArrow arrow) {
        snapshotActivePayload((LivingEntity) player, (Entity) arrow);
    }

    public static void snapshotActivePayload(LivingEntity player, Entity arrow) {
        CompoundTag playerData = player.getPersistentData().m_128469_(ARROW_DATA);
        // Nothing is attached when there is no payload or when its mode's effect has ended, for
        // example after the loaded effect expired.
        if (playerData.m_128456_() || !isMatchingActiveEffect(player, playerData.m_128461_(MODE))) {
            return;
        }

        arrow.getPersistentData().m_128365_(ARROW_DATA, playerData.m_6426_());
    }

    /**
     * The payload is kept while any loaded effect is still active.
     */
    public static void clearPayloadIfNoLoadedEffect(LivingEntity player) {
        for (RegistryObject<MobEffect> effect : MIAEffectRegistry.LOADED_ARROW_EFFECTS) {
            if (player.m_21023_(effect.get())) {
                return;
            }
        }

        player.getPersistentData().m_128473_(ARROW_DATA);
    }

    /**
     * Applies the same liveness test as snapshotActivePayload, returning null for a missing or
     * stale payload.
     */
    @Nullable
    public static CompoundTag playerPayload(Player player) {
        CompoundTag payload = player.getPersistentData().m_128469_(ARROW_DATA);
        return payload.m_128456_() || !isMatchingActiveEffect(player, payload.m_128461_(MODE))
                ? null
                : payload.m_6426_();
    }

    @Nullable
    public static CompoundTag getArrowPayload(AbstractArrow arrow) {
        return getProjectilePayload(arrow);
    }

    /**
     * Takes any Entity so projectiles that are not arrows can carry a payload too.
     */
    @Nullable
    public static CompoundTag getProjectilePayload(Entity arrow) {
        CompoundTag data = arrow.getPersistentData();
        // Gives null rather than an empty tag when the projectile carries nothing.
        return data.m_128441_(ARROW_DATA) ? data.m_128469_(ARROW_DATA) : null;
    }

    private static boolean isMatchingActiveEffect(LivingEntity player, String mode) {
        RegistryObject<MobEffect> effect = effectForMode(mode);
        return effect != null && player.m_21023_(effect.get());
    }

    private static void putPlayerPayload(LivingEntity player, String mode, float magnitude, float radius,
                                         float manaCost, @Nullable CompoundTag spell, @Nullable CompoundTag reagent) {
        CompoundTag data = new CompoundTag();
        data.m_128359_(MODE, mode);
        data.m_128350_(MAGNITUDE, magnitude);
        data.m_128350_(RADIUS, radius);
        data.m_128350_(MANA_COST, manaCost);
        if (spell != null) {
            data.m_128365_(SPELL, spell);
        }
        // An empty brew tag is not written, so readers can treat a missing "brew" key as no brew.
        if (reagent != null && !reagent.m_128456_()) {
            data.m_128365_("brew", reagent);
        }
        player.getPersistentData().m_128365_(PLAYER_DATA, data);
    }

    /**
     * Removes every loaded-arrow effect so at most one is active after an apply call.
     */
    private static void clearLoadedEffects(LivingEntity player) {
        for (RegistryObject<MobEffect> effect : MIAEffectRegistry.LOADED_ARROW_EFFECTS) {
            player.m_21195_(effect.get());
        }
    }

    /**
     * A null or UNKNOWN affinity is treated as ARCANE without shifting; other affinities use their
     * shift affinity, and any result not listed falls to FOCUSED_SHOT.
     */
    private static String modeForAffinity(Affinity affinity) {
        Affinity shifted = affinity == null || affinity == Affinity.UNKNOWN ? Affinity.ARCANE : affinity.getShiftAffinity();
        return switch (shifted) {
            case ENDER -> SLAY_UNDEAD;
            case ARCANE -> SLAY_ILLAGER;
            case WATER -> SLAY_WATER_SENSITIVE;
            case FIRE -> SLAY_AQUATIC;
            case EARTH -> SLAY_ARTHROPOD;
            case WIND -> FOCUSED_SHOT;
            default -> FOCUSED_SHOT;
        };
    }

    @Nullable
    public static RegistryObject<MobEffect> effectForMode(String mode) {
        return switch (mode) {
            case SLAY_UNDEAD -> MIAEffectRegistry.LOADED_ARROW_OF_UNDEAD_SLAYING;
            case SLAY_ILLAGER -> MIAEffectRegistry.LOADED_ARROW_OF_ILLAGER_SLAYING;
            case SLAY_WATER_SENSITIVE -> MIAEffectRegistry.LOADED_ARROW_OF_WATER_SENSITIVE_SLAYING;
            case SLAY_AQUATIC -> MIAEffectRegistry.LOADED_ARROW_OF_AQUATIC_SLAYING;
            case SLAY_ARTHROPOD -> MIAEffectRegistry.LOADED_ARROW_OF_ARTHROPOD_SLAYING;
            case FOCUSED_SHOT -> MIAEffectRegistry.LOADED_ARROW_OF_FOCUSED_SHOT;
            case MANY_TARGETS -> MIAEffectRegistry.LOADED_ARROW_OF_MANY_TARGETS;
            case ARCANE_ARROW -> MIAEffectRegistry.LOADED_ARCANE_ARROW;
            default -> null;
        };
    }
}
