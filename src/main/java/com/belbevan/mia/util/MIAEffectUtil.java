package com.belbevan.mia.util;

import com.belbevan.mia.MnAIntegratedAdventures;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Small helpers for looking up and applying mob effects.
 */
public final class MIAEffectUtil
{
	/**
	 * Not synchronized; each missing id is warned about at most once per run on a single thread.
	 */
	private static final Set<ResourceLocation> WARNED_MISSING_EFFECTS = new HashSet<>();

	private MIAEffectUtil()
	{
	}

	/**
	 * Looks up an effect by id. A missing required effect is warned about once and yields null.
	 */
	public static MobEffect findEffect(ResourceLocation id, boolean required)
	{
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
		if (effect == null && required && WARNED_MISSING_EFFECTS.add(id))
		{
			MnAIntegratedAdventures.LOGGER.warn(
					"Missing required mob effect {}; skipping MIA soul stone application", id);
		}
		return effect;
	}

	/**
	 * Applies a standard effect without particles/icon or entity attribution.
	 */
	public static void applyEffect(LivingEntity entity, ResourceLocation effectId, int durationTicks, int amplifier)
	{
		MobEffect effect = findEffect(effectId, true);
		if (effect != null)
		{
			entity.m_7292_(new MobEffectInstance(effect, durationTicks, amplifier, false, false, false));
		}
	}

	/**
	 * Forces an effect with infinite duration onto the entity. Ordinary callers should prefer
	 * {@code LivingEntity#addEffect}.
	 */
	public static void forceAddPermanentEffect(LivingEntity entity, MobEffect effect, int amplifier, boolean ambient,
			boolean visible, boolean showIcon, @Nullable Entity source)
	{
		// Duration -1 makes the instance infinite; the force path applies it without the usual
		// addEffect checks.
		entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, ambient, visible, showIcon), source);
	}

	/**
	 * Raises the effect's amplifier by one up to the cap, rather than merely extending it.
	 */
	public static void deepenEffect(LivingEntity entity, ResourceLocation effectId, int durationTicks,
			int amplifierCap, boolean required)
	{
		MobEffect effect = findEffect(effectId, required);
		if (effect == null)
		{
			return;
		}

		MobEffectInstance current = entity.m_21124_(effect);
		// Absent effect starts at amplifier 0; at or above the cap the amplifier is kept, so a cap
		// of 2 gives 0, 1, 2, 2.
		int nextAmplifier = 0;
		if (current != null)
		{
			nextAmplifier = current.m_19564_() >= amplifierCap
					? current.m_19564_()
					: current.m_19564_() + 1;
		}
		// Each call resets duration to durationTicks rather than keeping the remaining time.
		entity.m_7292_(new MobEffectInstance(effect, durationTicks, nextAmplifier, false, false, false));
	}
}
