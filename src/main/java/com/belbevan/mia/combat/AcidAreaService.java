/*
 * Decides which defensive effects on a target count for a hit while that target sits in an acid
 * pool, and gives each a numeric weight. select reads pool precision from AcidAreaEntity, gathers
 * one candidate per recognised effect present, ranks them by normalContribution and keeps as many
 * as precision allows, or one under ACID_WARD. Effects from other mods are looked up by id in the
 * Forge registry, some behind ModList checks. clampPrecision is also the range rule AcidAreaEntity
 * applies to stored precision.
 */
package com.belbevan.mia.combat;

import com.aranaira.magichem.registry.MobEffectsRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class AcidAreaService {
	public static final int MAX_PRECISION = 5;

	private static final ResourceLocation OAKSKIN = new ResourceLocation("irons_spellbooks", "oakskin");
	private static final ResourceLocation SHIELDING = new ResourceLocation("goety", "shielding");
	private static final ResourceLocation SHIELDED = new ResourceLocation("goety", "shielded");
	private static final ResourceLocation PURE_RESISTANCE = new ResourceLocation("enigmaticaddons", "pure_resistance");
	private static final ResourceLocation ACID_VENOM = new ResourceLocation("goety", "acid_venom");

	private AcidAreaService() {
	}

	/**
	 * Pins any int into 1..MAX_PRECISION, e.g. 0 gives 1 and 9 gives 5.
	 */
	public static int clampPrecision(int precision) {
		return Math.max(1, Math.min(MAX_PRECISION, precision));
	}

	public static int precisionFor(LivingEntity target) {
		// Returns 0 when m_5776_() is true, which makes select return an empty list there.
		if (target.m_9236_().m_5776_()) return 0;
		return AcidAreaEntity.maxPrecisionFor(target);
	}

	public static List<Selection> select(LivingEntity target, DamageSource source) {
		int precision = precisionFor(target);
		// No pool membership, or a source tagged f_268437_, means nothing is selected.
		if (precision <= 0 || source.m_269533_(DamageTypeTags.f_268437_)) return List.of();

		List<Selection> candidates = new ArrayList<>();
		MobEffectInstance resistance = target.m_21124_(MobEffects.f_19606_);
		// Resistance and the Goety shield are skipped for sources tagged f_268630_; oakskin and
		// pure resistance are not.
		if (resistance != null && !source.m_269533_(DamageTypeTags.f_268630_)) {
			// Levels are m_19564_() + 1 throughout, so the lowest instance value counts as level
			// 1.
			candidates.add(new Selection(Slot.RESISTANCE, resistance.m_19564_() + 1));
		}

		MobEffect oakskin = effect(OAKSKIN);
		MobEffectInstance oakskinInstance = oakskin == null ? null : target.m_21124_(oakskin);
		if (oakskinInstance != null) {
			candidates.add(new Selection(Slot.OAKSKIN, oakskinInstance.m_19564_() + 1));
		}

		if (ModList.get().isLoaded("goety")) {
			MobEffectInstance shielding = effectInstance(target, SHIELDING);
			MobEffectInstance shielded = effectInstance(target, SHIELDED);
			// Shielding wins when both are present; at most one GOETY_SHIELD candidate is added.
			MobEffectInstance shield = shielding != null ? shielding : shielded;
			if (shield != null && !source.m_269533_(DamageTypeTags.f_268630_)) {
				candidates.add(new Selection(Slot.GOETY_SHIELD, shield.m_19564_() + 1));
			}
		}

		if (ModList.get().isLoaded("enigmaticaddons")) {
			MobEffectInstance pure = effectInstance(target, PURE_RESISTANCE);
			if (pure != null) {
				int level = pure.m_19564_() + 1;
				// Levels of 5 and above are never candidates, the same bound
				// isPureResistanceNeutralizable uses.
				if (level < 5) candidates.add(new Selection(Slot.PURE_RESISTANCE, level));
			}
		}

		// Highest normal contribution first, ties by slot id text: resistance level 1 and oakskin
		// level 3 both give 0.20, and the oakskin id sorts first.
		candidates.sort(Comparator.comparingDouble(AcidAreaService::normalContribution).reversed()
				.thenComparing(selection -> selection.slot().id));
		// ACID_WARD caps the result at one slot whatever the precision; otherwise precision 2 with
		// three candidates keeps the top two.
		int slotLimit = target.m_21023_(MobEffectsRegistry.ACID_WARD.get()) ? 1 : precision;
		return List.copyOf(candidates.subList(0, Math.min(slotLimit, candidates.size())));
	}

	public static boolean selected(LivingEntity target, DamageSource source, Slot slot) {
		// Recomputes the full selection, entity query included, on every call.
		return select(target, source).stream().anyMatch(selection -> selection.slot() == slot);
	}

	/**
	 * Each slot grows linearly with level up to a cap; e.g. resistance level 3 gives 0.60, and
	 * oakskin starts at 0.10, adds 0.05 per level and stops at 0.75.
	 */
	public static double normalContribution(Selection selection) {
		return switch (selection.slot()) {
			case RESISTANCE -> Math.min(0.20 * selection.level(), 1.0);
			case OAKSKIN -> Math.min(0.10 + 0.05 * Math.max(0, selection.level() - 1), 0.75);
			case GOETY_SHIELD -> Math.min(0.05 * selection.level(), 1.0);
			case PURE_RESISTANCE -> Math.min(0.20 * selection.level(), 1.0);
			case NONE -> 0.0;
		};
	}

	/**
	 * Every case is exactly half its normalContribution counterpart, caps included, so resistance
	 * level 3 gives 0.30 here.
	 */
	public static double acidContribution(Selection selection) {
		return switch (selection.slot()) {
			case RESISTANCE -> Math.min(0.10 * selection.level(), 1.0);
			case OAKSKIN -> Math.min(0.05 + 0.025 * Math.max(0, selection.level() - 1), 0.375);
			case GOETY_SHIELD -> Math.min(0.025 * selection.level(), 1.0);
			case PURE_RESISTANCE -> Math.min(0.10 * selection.level(), 1.0);
			case NONE -> 0.0;
		};
	}

	public static boolean isPureResistanceNeutralizable(Selection selection) {
		return selection.slot() == Slot.PURE_RESISTANCE && selection.level() < 5;
	}

	@Nullable
	public static MobEffectInstance acidVenom(LivingEntity target) {
		return ModList.get().isLoaded("goety") ? effectInstance(target, ACID_VENOM) : null;
	}

	@Nullable
	public static MobEffect goetyAcidVenom() {
		return ModList.get().isLoaded("goety") ? effect(ACID_VENOM) : null;
	}

	@Nullable
	private static MobEffectInstance effectInstance(LivingEntity target, ResourceLocation id) {
		MobEffect effect = effect(id);
		return effect == null ? null : target.m_21124_(effect);
	}

	@Nullable
	private static MobEffect effect(ResourceLocation id) {
		return ForgeRegistries.MOB_EFFECTS.getValue(id);
	}

	public enum Slot {
		RESISTANCE("minecraft:resistance"),
		OAKSKIN("irons_spellbooks:oakskin"),
		GOETY_SHIELD("goety:shielding"),
		PURE_RESISTANCE("enigmaticaddons:pure_resistance"),
		NONE("");

		/**
		 * Compared as text to break ties in select.
		 */
		private final String id;

		Slot(String id) {
			this.id = id;
		}
	}

	public record Selection(Slot slot, int level) {
		/**
		 * Level 0 with Slot.NONE, which both contribution methods map to 0.0.
		 */
		public static final Selection NONE = new Selection(Slot.NONE, 0);
	}
}
