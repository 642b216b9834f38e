package com.belbevan.mia.spell.spellblade.etching;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.spell.spellblade.SpellbladeParticles;
import com.mna.api.affinity.Affinity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Etching buff model for the Spellblade: the pure stack math, the {@link ApothicAttributes} sync
 * for the Arcane/Ender stances, and the apply-buff side effects (opposite-etching and cross-pair
 * loss, particles, sounds).
 *
 * <p>The buff <i>level</i> for an affinity is derived from its effect amplifier as
 * {@code amplifier + 1}; {@code level == 0} means "no stance".
 */
public final class EtchingBuffs {

    /** Earth/Air stack ceiling. */
    public static final int MAX_STACKS = 12;

    /** Cap on the Fire buff level. */
    public static final int FIRE_MAX_LEVEL = 10;

    // Stable modifier ids for the two Apothic crit attributes, so per-tick sync can detect changes
    // and never double-apply.
    private static final UUID CRIT_CHANCE_MODIFIER = UUID.fromString("6f5a2b7d-1e3c-4a9b-8c21-0d7e5f4a1c33");
    /**
     * Each id must stay fixed: syncModifier finds, compares and removes the modifier by this id,
     * so a changed id would orphan modifiers already on entities.
     */
    private static final UUID CRIT_DAMAGE_MODIFIER = UUID.fromString("9b1c3d4e-5f60-4712-8394-a2b3c4d5e6f7");

    private EtchingBuffs() {
    }

    // ---- level orchestration ------------------------------------------------------------

    /** The buff level; {@code 0} means "no stance" (effect absent). */
    public static int level(LivingEntity player, Affinity base) {
        MobEffect effect = MIAEffectRegistry.forAffinity(base);
        if (effect == null) {
            return 0;
        }
        // A missing instance means no stance; otherwise the amplifier is zero-based, so amplifier
        // 0 reports level 1.
        MobEffectInstance inst = player.m_21124_(effect);
        return inst == null ? 0 : inst.m_19564_() + 1;
    }

    public static boolean hasStance(LivingEntity player, Affinity base) {
        return level(player, base) > 0;
    }

    public static boolean isCritStance(Affinity base) {
        return base == Affinity.ARCANE || base == Affinity.ENDER;
    }

    /**
     * Applies a buff for {@code base} at the given magnitude and duration:
     * <ul>
     *   <li>opposite pairs are mutually exclusive (applying Arcane clears Ender, etc) and any
     *       accumulated stacks for the dropped stance are cleared too;</li>
     *   <li>active buffs from other pairs have their remaining duration halved, and if any were
     *       present the new buff's duration is halved as well.</li>
     * </ul>
     */
    public static void applyBuff(LivingEntity player, Affinity base, int magnitude, int durationTicks) {
        MobEffect effect = MIAEffectRegistry.forAffinity(base);
        if (effect == null) {
            return;
        }
        Affinity opposite = base.getOpposite();
        MobEffect oppositeEffect = MIAEffectRegistry.forAffinity(opposite);
        // The opposite stance is dropped before the new one is applied, and its Earth/Air stacks
        // go with it, so opposite stances never coexist.
        if (oppositeEffect != null && player.m_21023_(oppositeEffect)) {
            player.m_21195_(oppositeEffect);
            clearStackState(player, opposite);
        }

        boolean hasCrossPair = false;
        for (Affinity other : MIAEffectRegistry.ETCHING_AFFINITIES) {
            // Skips both this affinity and its opposite; only the other pairs get halved.
            if (samePair(other, base)) {
                continue;
            }
            MobEffect otherEffect = MIAEffectRegistry.forAffinity(other);
            if (otherEffect == null) {
                continue;
            }
            MobEffectInstance inst = player.m_21124_(otherEffect);
            if (inst == null) {
                continue;
            }
            hasCrossPair = true;
            // Integer halving of the remaining ticks, floored at 1 so a 1-tick buff stays 1 rather
            // than becoming 0.
            int halved = Math.max(1, inst.m_19557_() / 2);
            player.m_21195_(otherEffect);
            // Re-added with the same amplifier; only the duration shrinks.
            player.m_7292_(new MobEffectInstance(otherEffect, halved, inst.m_19564_(), false, true, true));
        }

        // Halved once however many cross-pair buffs were found, e.g. 200 ticks becomes 100.
        int useDuration = hasCrossPair ? Math.max(1, durationTicks / 2) : durationTicks;
        // Magnitude below 1 counts as 1; Arcane and Ender get one extra level, e.g. magnitude 2
        // gives Arcane level 3.
        int effectiveLevel = Math.max(1, magnitude) + (isCritStance(base) ? 1 : 0);
        if (base == Affinity.FIRE) {
            effectiveLevel = Math.min(FIRE_MAX_LEVEL, effectiveLevel);
        }
        // Amplifier is level minus one, matching level() which adds the one back.
        player.m_7292_(new MobEffectInstance(
                effect, useDuration, effectiveLevel - 1, false, true, true));
        // Particles and sound only run server-side; the effect itself is applied on either side.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            SpellbladeParticles.spawnEtchingBuff(serverLevel, player, base);
            playBuffSound(player, base);
        }
        // Runs last so the crit modifiers reflect the stance just applied and the opposite one
        // just removed.
        syncCritAttributes(player);
    }

    public static boolean samePair(Affinity a, Affinity b) {
        return a == b || a.getOpposite() == b;
    }

    /**
     * Only Earth and Wind keep stacks; other affinities have nothing to clear.
     */
    private static void clearStackState(LivingEntity player, Affinity base) {
        if (base == Affinity.EARTH) {
            EtchingState.clearEarth(player);
        } else if (base == Affinity.WIND) {
            EtchingState.clearAir(player);
        }
    }

    // ---- loss math (pure) -----------------------------------------------------------------

    /** Earth damage reduction for the current stack count. */
    public static float earthReduction(int stacks) {
        // Thresholds: 1-6 stacks give 0.25, 7-10 give 0.50, 11-12 give 0.75; zero or negative give
        // none.
        if (stacks >= 11) {
            return 0.75F;
        }
        if (stacks >= 7) {
            return 0.50F;
        }
        if (stacks >= 1) {
            return 0.25F;
        }
        return 0.0F;
    }

    /** Air dodge chance for the current stack count. */
    public static float airDodgeChance(int stacks) {
        // Same bands as Earth: 1-6 stacks 0.33, 7-10 0.5, 11-12 0.8.
        if (stacks >= 11) {
            return 0.8F;
        }
        if (stacks >= 7) {
            return 0.5F;
        }
        if (stacks >= 1) {
            return 0.33F;
        }
        return 0.0F;
    }

    // ---- Apothic crit sync ----------------------------------------------------------------

    /**
     * Keeps Apothic's two crit attributes in line with the live Arcane/Ender stance: each
     * grants a flat bonus per stance level, and the modifiers are removed the moment the stance
     * drops. Both bonuses use ADDITION through a stable modifier id, so syncing every tick is
     * idempotent. Arcane adds 0.1 crit chance and Ender 0.2 crit damage per level.
     */
    public static void syncCritAttributes(LivingEntity player) {
        int arcane = level(player, Affinity.ARCANE);
        // Level 3 Arcane gives +0.3 crit chance; level 0 removes the modifier.
        syncModifier(player, ApothicAttributes.critChance(), CRIT_CHANCE_MODIFIER,
                "mia:etching_arcane_crit_chance", arcane > 0, 0.10 * arcane);

        int ender = level(player, Affinity.ENDER);
        syncModifier(player, ApothicAttributes.critDamage(), CRIT_DAMAGE_MODIFIER,
                "mia:etching_ender_crit_damage", ender > 0, 0.20 * ender);
    }

    private static void syncModifier(LivingEntity player, @Nullable Attribute attribute, UUID id,
                                     String name, boolean desired, double amount) {
        // A null attribute means Apothic Attributes is absent, so the sync does nothing.
        if (attribute == null) {
            return; // ApothicAttributes not present
        }
        AttributeInstance inst = player.m_21051_(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier existing = inst.m_22111_(id);
        if (!desired) {
            if (existing != null) {
                inst.m_22120_(id);
            }
            return;
        }
        // Exact double comparison works because the amount is recomputed from the same integer
        // level each time.
        if (existing != null && existing.m_22218_() == amount) {
            return; // already in sync - keeps per-tick calls idempotent
        }
        // A stale amount is removed first, as the attribute instance won't take a second modifier
        // with the same id.
        if (existing != null) {
            inst.m_22120_(id);
        }
        inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    // ---- apply-buff side effects ------------------------------------------------------------

    /**
     * Plays MNA's {@code buff_<affinity>} sound for {@code base}; the lookup is null-guarded so a
     * missing sound only silences the effect.
     */
    private static void playBuffSound(LivingEntity player, Affinity base) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("mna", buffSoundName(base)));
        if (sound != null) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    sound, SoundSource.PLAYERS, 0.8F, 1.0F);
        }
    }

    private static String buffSoundName(Affinity base) {
        // Any affinity not listed, Arcane included, falls back to the Arcane sound.
        return switch (base) {
            case FIRE -> "buff_fire";
            case WATER -> "buff_water";
            case EARTH -> "buff_earth";
            case WIND -> "buff_wind";
            case ENDER -> "buff_ender";
            default -> "buff_arcane";
        };
    }
}
