/*
 * Carries Goety brew items into cast-potion and construct delivery. Each public method first
 * builds an adjusted copy of the brew, with its vanilla and Goety effect lists rescaled, and then
 * branches on the brew item. Drinkable brews apply their effects directly. Lingering and gas brews
 * produce an area entity: the spell path hands this to BrewUtils.onHit after reserving a spawn,
 * while the construct path builds the cloud or gas itself. Any other item goes to onHit.
 * writePocketWatchDisplay reads the same kind of adjusted copy to describe delivery, area lifetime
 * and effects in an NBT tag.
 */
package com.belbevan.mia.compat.goety;

import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.entities.util.BrewEffectCloud;
import com.Polarice3.Goety.common.entities.util.BrewGas;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.utils.BrewUtils;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.construct.ConstructPotionDelivery;
import com.belbevan.mia.spell.CastPotionComponent;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.Vec3;

public final class GoetyCastPotionCompat {
	private GoetyCastPotionCompat() {
	}

	/**
	 * The display is built from the adjusted copy, so the amplifiers and durations it shows
	 * already include magnitudeAdd and lesserAdd. The delivery name is chosen from the item in
	 * this order: gas, then lingering, then splash, and "potion" for anything else.
	 */
	public static void writePocketWatchDisplay(ServerLevel level, ItemStack brew, int magnitudeAdd, int lesserAdd, CompoundTag display) {
		ItemStack adjusted = buildAdjustedCopy(brew, magnitudeAdd, lesserAdd);
		Item item = brew.m_41720_();
		String delivery = item == ModItems.GAS_BREW.get() ? "goety_gas"
				: item == ModItems.LINGERING_BREW.get() ? "lingering"
				: item == ModItems.SPLASH_BREW.get() ? "splash" : "potion";
		display.m_128359_("delivery", delivery);
		if (item == ModItems.LINGERING_BREW.get()) {
			// This cloud is built at the origin only to read its default duration. It is never
			// added to the level.
			BrewEffectCloud cloud = new BrewEffectCloud(level, 0, 0, 0);
			display.m_128405_("area_lifetime", cloud.getDuration());
		} else if (item == ModItems.GAS_BREW.get()) {
			// Gas lifetime is 120 ticks for each lingering level plus one. For example, lingering
			// 2 gives 120 * 3 = 360 ticks, the same base that applyConstructBrew scales.
			display.m_128405_("area_lifetime", 120 * ((int) BrewUtils.getLingering(adjusted) + 1));
		}
		List<MobEffectInstance> vanilla = PotionUtils.m_43547_(adjusted);
		List<BrewEffectInstance> custom = BrewUtils.getBrewEffects(adjusted);
		// Both lists are summed, so effect_count equals the number of tags appended to effects
		// below.
		display.m_128405_("effect_count", vanilla.size() + custom.size());
		ListTag effects = new ListTag();
		for (MobEffectInstance effect : vanilla) {
			effects.add(effectTag(effect.m_19544_().m_19481_(), effect.m_19564_(), effect.m_19557_(), effect.m_19544_().m_19483_()));
		}
		for (BrewEffectInstance effect : custom) {
			effects.add(effectTag(effect.getDescriptionId(), effect.getAmplifier(), effect.getDuration(), effect.getEffect().getCategory()));
		}
		display.m_128365_("effects", effects);
	}

	private static CompoundTag effectTag(String descriptionId, int amplifier, int duration, MobEffectCategory category) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("name", descriptionId);
		// Negative amplifiers and durations are stored as 0, and format holds the name of the
		// effect category's text formatting.
		tag.m_128405_("amplifier", Math.max(0, amplifier));
		tag.m_128405_("duration", Math.max(0, duration));
		tag.m_128359_("format", category.m_19497_().m_126666_());
		return tag;
	}

	/** Applies this brew to a runtime target. Returns false when no effect was applied. */
	public static boolean applyBrew(ServerLevel level, SpellSource source, SpellTarget target, ItemStack brew,
									int magnitudeAdd, int lesserAdd, SpellContext context) {
		LivingEntity caster = source.getCaster();
		// A missing caster fails before any copy is built or any branch runs.
		if (caster == null) return false;
		ItemStack adjusted = buildAdjustedCopy(brew, magnitudeAdd, lesserAdd);
		Item item = brew.m_41720_();
		Vec3 pos = target.getPosition();
		BlockPos blockPos = BlockPos.m_274446_(pos);
		Entity targetEntity = target.getEntity();

		if (item == ModItems.BREW.get()) {
			// Direct application - no entity spawn
			if (!target.isLivingEntity()) return false;
			return applyDrink(caster, target.getLivingEntity(), adjusted);
		} else if (item == ModItems.GAS_BREW.get()) {
			// The config check comes before clamping and reservation, so a disabled gas brew uses
			// up no spawn reservation.
			if (!MIACommonConfig.CAST_POTION_ALLOW_GAS_BREWS.get()) return false;
			clampGasArea(adjusted);
			// If the spawn budget is refused, nothing is cast and false is returned. The final
			// branch applies no such limit.
			if (!CastPotionComponent.tryReserveSpawn(context)) return false;
			BrewUtils.onHit(caster, adjusted, targetEntity, blockPos, Direction.UP);
			return true;
		} else if (item == ModItems.LINGERING_BREW.get()) {
			if (!CastPotionComponent.tryReserveSpawn(context)) return false;
			BrewUtils.onHit(caster, adjusted, targetEntity, blockPos, Direction.UP);
			return true;
		} else {
			BrewUtils.onHit(caster, adjusted, targetEntity, blockPos, Direction.UP); // covers splash and any other brew item
			return true;
		}
	}

	/**
	 * Applies a brew to a construct-dispatched target. The result tells whether the brew was applied
	 * and whether a lingering cloud or gas entity was spawned.
	 */
	public static ConstructPotionDelivery.Result applyConstructBrew(ServerLevel level, LivingEntity caster, LivingEntity target,
																	ItemStack brew, boolean maySpawnPersistent, double durationMultiplier,
																	double areaLifetimeMultiplier) {
		// Construct delivery adds no magnitude or lesser bonus. Only durationMultiplier changes
		// non-instant durations.
		ItemStack adjusted = buildAdjustedCopy(brew, 0, 0, durationMultiplier);
		Item item = brew.m_41720_();
		BlockPos pos = target.m_20183_();
		if (item == ModItems.BREW.get()) {
			return new ConstructPotionDelivery.Result(applyDrink(caster, target, adjusted), false);
		}
		if (item == ModItems.LINGERING_BREW.get()) {
			if (!maySpawnPersistent) return new ConstructPotionDelivery.Result(false, false);
			BrewEffectCloud cloud = new BrewEffectCloud(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
			cloud.setOwner(caster);
			// The radius starts at 3 plus the area of effect and shrinks by radius/duration each
			// tick. For example, area 1 and duration 600 start at radius 4 and shrink by 4/600 per
			// tick.
			cloud.setRadius(3.0F + BrewUtils.getAreaOfEffect(adjusted));
			cloud.setWaitTime(10);
			int duration = ConstructPotionDelivery.scaledTicks(cloud.getDuration(), areaLifetimeMultiplier);
			cloud.setDuration(duration);
			cloud.setRadiusPerTick(-cloud.getRadius() / duration);
			PotionUtils.m_43547_(adjusted).forEach(effect -> cloud.addEffect(new MobEffectInstance(effect)));
			// Every vanilla effect is copied into the cloud, but only Goety effects that report
			// canLinger are copied.
			BrewUtils.getBrewEffects(adjusted).stream()
					.filter(effect -> effect.getEffect().canLinger())
					.forEach(effect -> cloud.addBrewEffect(new BrewEffectInstance(effect)));
			CompoundTag tag = adjusted.m_41783_();
			// Tag type 99 matches any numeric tag, so a custom color stored as any number type is
			// used.
			if (tag != null && tag.m_128425_("CustomPotionColor", 99)) cloud.setFixedColor(tag.m_128451_("CustomPotionColor"));
			// The first flag is whether the level accepted the cloud. The second is true because a
			// persistent entity was attempted.
			return new ConstructPotionDelivery.Result(level.m_7967_(cloud), true);
		}
		if (item == ModItems.GAS_BREW.get()) {
			if (!maySpawnPersistent || !MIACommonConfig.CAST_POTION_ALLOW_GAS_BREWS.get()) {
				return new ConstructPotionDelivery.Result(false, false);
			}
			clampGasArea(adjusted);
			BrewGas gas = new BrewGas(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
			// Lingering is truncated to an int before the lifetime is computed. The spread 3 *
			// (area + 1) is the value clampGasArea keeps under the configured radius.
			int lingering = (int) BrewUtils.getLingering(adjusted);
			int duration = ConstructPotionDelivery.scaledTicks(120 * (lingering + 1), areaLifetimeMultiplier);
			gas.setGas(PotionUtils.m_43547_(adjusted), BrewUtils.getBrewEffects(adjusted),
					duration, 3 * (BrewUtils.getAreaOfEffect(adjusted) + 1), caster);
			return new ConstructPotionDelivery.Result(level.m_7967_(gas), true);
		}
		// Splash and other brew items affect their entity target immediately.
		BrewUtils.onHit(caster, adjusted, target, pos, Direction.UP);
		return new ConstructPotionDelivery.Result(true, false);
	}

	/**
	 * Instant vanilla effects fire once at full strength, with the caster as both direct and
	 * indirect source. Other vanilla effects are added as copies credited to the caster. Every
	 * Goety effect uses drinkBlockEffect with the brew's area of effect. The result is true if
	 * either list held at least one effect, and false for an empty brew.
	 */
	private static boolean applyDrink(LivingEntity caster, LivingEntity living, ItemStack adjusted) {
		boolean applied = false;
		for (MobEffectInstance mei : PotionUtils.m_43547_(adjusted)) {
			MobEffect effect = mei.m_19544_();
			if (effect.m_8093_()) {
				effect.m_19461_(caster, caster, living, mei.m_19564_(), 1.0D);
			} else {
				living.m_147207_(new MobEffectInstance(mei), caster);
			}
			applied = true;
		}
		for (BrewEffectInstance bei : BrewUtils.getBrewEffects(adjusted)) {
			bei.getEffect().drinkBlockEffect(caster, caster, living, bei.getAmplifier(), BrewUtils.getAreaOfEffect(adjusted));
			applied = true;
		}
		return applied;
	}

	private static ItemStack buildAdjustedCopy(ItemStack brew, int magnitudeAdd, int lesserAdd) {
		return buildAdjustedCopy(brew, magnitudeAdd, lesserAdd, 1.0D);
	}

	private static ItemStack buildAdjustedCopy(ItemStack brew, int magnitudeAdd, int lesserAdd,
											   double durationMultiplier) {
		// Effects are read from the original stack, while the result is written to the copy.
		// Callers can therefore pass the same brew again and get the same scaling.
		ItemStack copy = brew.m_41777_();
		List<MobEffectInstance> vanilla = new ArrayList<>();
		for (MobEffectInstance base : PotionUtils.m_43571_(brew)) {
			MobEffectInstance scaled = CastPotionComponent.scaleVanilla(base, magnitudeAdd, lesserAdd);
			// Instant effects keep their duration. A multiplier of exactly 1.0 leaves the scaled
			// instance as it is, so spell casts only get the magnitude and lesser scaling.
			if (!scaled.m_19544_().m_8093_() && durationMultiplier != 1.0D) {
				scaled = new MobEffectInstance(scaled.m_19544_(),
						ConstructPotionDelivery.scaledTicks(scaled.m_19557_(), durationMultiplier),
						scaled.m_19564_(), scaled.m_19571_(), scaled.m_19572_(), scaled.m_19575_());
			}
			vanilla.add(scaled);
		}
		List<BrewEffectInstance> brews = new ArrayList<>();
		for (BrewEffectInstance base : BrewUtils.getBrewEffects(brew)) {
			BrewEffectInstance scaled = scaleBrew(base, magnitudeAdd, lesserAdd);
			// This mirrors the vanilla loop above for Goety effects, again skipping instant
			// effects.
			if (!scaled.getEffect().isInstantenous() && durationMultiplier != 1.0D) {
				scaled = new BrewEffectInstance(scaled.getEffect(),
						ConstructPotionDelivery.scaledTicks(scaled.getDuration(), durationMultiplier),
						scaled.getAmplifier());
			}
			brews.add(scaled);
		}
		// Drop the original effect lists before writing the scaled ones.
		CompoundTag tag = copy.m_41784_();
		tag.m_128473_("CustomPotionEffects");
		tag.m_128473_("CustomBrewEffects");
		BrewUtils.setCustomEffects(copy, vanilla, brews);
		return copy;
	}

	/**
	 * The amplifier is first clamped to the per-effect cap even with no bonus, then raised and
	 * clamped again. For example, cap 2, amplifier 1 and magnitudeAdd 3 give min(4, 2) = 2. A
	 * non-positive magnitudeAdd leaves the amplifier unchanged except for the cap.
	 */
	private static BrewEffectInstance scaleBrew(BrewEffectInstance in, int magnitudeAdd, int lesserAdd) {
		int cap = CastPotionComponent.maxAmplifierFor(in.getEffect().getEffectID());
		int amplifier = Math.min(in.getAmplifier(), cap);
		if (magnitudeAdd > 0) {
			amplifier = Math.min(amplifier + magnitudeAdd, cap);
		}
		int duration = in.getDuration();
		if (!in.getEffect().isInstantenous()) {
			duration = CastPotionComponent.scaleDuration(duration, magnitudeAdd, lesserAdd);
		}
		return new BrewEffectInstance(in.getEffect(), duration, amplifier);
	}

	private static void clampGasArea(ItemStack stack) {
		int maxSpread = MIACommonConfig.CAST_POTION_MAX_GAS_RADIUS.get();
		// Area of effect n gives a gas spread of 3 * (n + 1), so cap n at spread / 3 - 1.
		int maxAreaOfEffect = Math.max(0, (maxSpread / 3) - 1);
		// Only a larger area is lowered. An area already within the cap is left untouched.
		if (BrewUtils.getAreaOfEffect(stack) > maxAreaOfEffect) {
			BrewUtils.setAreaOfEffect(stack, maxAreaOfEffect);
		}
	}
}
