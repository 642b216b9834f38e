/*
 * Decides which living entities a player's automatic spells may pick as targets or hit. The radius
 * queries gather entities around the player's bounding box on the server and filter them through
 * canAutoTarget. That check first applies the isProtected exclusions, then the always-valid tag,
 * then hostility rules. isProtected on its own also serves as the rule for direct hits.
 */
package com.belbevan.mia.util;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.entities.constructs.animated.Construct;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class MIATargeting
{
	/**
	 * Entity types in this tag are valid targets unless isProtected rejects them first.
	 */
	public static final TagKey<EntityType<?>> ALWAYS_VALID_TARGETS = TagKey.m_203882_(Registries.f_256939_,
			MnAIntegratedAdventures.id("spell_targeting/always_valid"));
	/**
	 * Entity types in this tag are never targeted or hit.
	 */
	public static final TagKey<EntityType<?>> NEVER_TARGETS = TagKey.m_203882_(Registries.f_256939_,
			MnAIntegratedAdventures.id("spell_targeting/never_target"));

	private MIATargeting()
	{
	}

	/**
	 * Finds valid automatic mob targets within the radius derived from a displayed range.
	 */
	public static List<Mob> nearbyValidMobTargets(Player wearer, double rangeBlocks)
	{
		// The client side always gets an empty list.
		if (wearer.m_9236_().m_5776_())
		{
			return List.of();
		}

		// For example, a displayed range of 9 becomes a radius of 5, which widens the box by 5
		// blocks on every side.
		double radius = displayedRangeToRadius(rangeBlocks);
		AABB bounds = wearer.m_20191_().m_82400_(radius);
		return wearer.m_9236_().m_6443_(Mob.class, bounds, mob -> canTarget(wearer, mob));
	}

	public static List<Mob> nearbyValidMobTargetsInRadius(Player wearer, double radius)
	{
		if (wearer.m_9236_().m_5776_())
		{
			return List.of();
		}

		// A negative radius is clamped to 0, so only entities overlapping the player's own box are
		// found.
		AABB bounds = wearer.m_20191_().m_82400_(Math.max(0.0, radius));
		return wearer.m_9236_().m_6443_(Mob.class, bounds, mob -> canTarget(wearer, mob));
	}

	public static List<LivingEntity> nearbyValidLivingTargetsInRadius(Player wearer, double radius)
	{
		if (wearer.m_9236_().m_5776_())
		{
			return List.of();
		}

		AABB bounds = wearer.m_20191_().m_82400_(Math.max(0.0, radius));
		return wearer.m_9236_().m_6443_(LivingEntity.class, bounds, target -> canAutoTarget(wearer, target));
	}

	/**
	 * Turns a displayed diameter into a half-width: (range + 1) / 2.
	 */
	public static double displayedRangeToRadius(double rangeBlocks)
	{
		return (rangeBlocks + 1.0) / 2.0;
	}

	/** Applies MIA's exclusions before evaluating ordinary hostility. */
	public static boolean canTarget(Player wearer, Mob target)
	{
		// Mobs get exactly the same rules as any other living target.
		return canAutoTarget(wearer, target);
	}

	/** Applies MIA's whitelist, blacklist, and aggression rules for automatic target acquisition. */
	public static boolean canAutoTarget(Player wearer, LivingEntity target)
	{
		// Exclusions come first, so the always-valid tag cannot override them.
		if (isProtected(wearer, target))
		{
			return false;
		}

		if (target.m_6095_().m_204039_(ALWAYS_VALID_TARGETS))
		{
			return true;
		}

		if (target instanceof Mob mob)
		{
			// A mob is chosen if it targets the wearer or is an Enemy; any other mob is chosen
			// only while the wearer holds shift.
			if (mob.m_5448_() == wearer)
			{
				return true;
			}
			if (mob instanceof Enemy)
			{
				return true;
			}
			return wearer.m_6144_();
		}
		// Living entities that are not mobs need the always-valid tag.
		return false;
	}

	/**
	 * Safety rule shared by automatic selection and direct hits.
	 */
	public static boolean isProtected(Player wearer, LivingEntity target)
	{
		// Dead or removed entities, the wearer, spectators, never-target types, constructs,
		// player-owned entities and allies are all protected.
		if (!target.m_6084_() || target.m_213877_())
		{
			return true;
		}
		if (target == wearer || target.m_5833_() || target.m_6095_().m_204039_(NEVER_TARGETS))
		{
			return true;
		}
		if (target instanceof Construct)
		{
			return true;
		}
		return isOwnedByPlayer(target, wearer) || isAllied(wearer, target);
	}

	public static boolean canDirectlyHit(Player wearer, LivingEntity target)
	{
		return !isProtected(wearer, target);
	}

	private static boolean isOwnedByPlayer(LivingEntity target, Player wearer)
	{
		if (target instanceof OwnableEntity ownable)
		{
			// Checks the owner UUID first, which works even when the owner entity is not loaded.
			if (wearer.m_20148_().equals(ownable.m_21805_()))
			{
				return true;
			}
			// Anything owned by any player is protected, not only the wearer's own.
			return ownable.m_269323_() instanceof Player;
		}
		return false;
	}

	private static boolean isAllied(Player wearer, LivingEntity target)
	{
		return wearer.m_7307_(target) || target.m_7307_(wearer);
	}
}
