/*
 * Per-player flesh state kept in the player's persistent data under ROOT: installed organ flags,
 * the list of entity types killed for Lich Marrow, and the Lich stack count. Every accessor goes
 * through root, which creates the compound on first use. Lich stacks can only be raised up to the
 * player's magic level, read from the MAGIC capability. Lowering through setLichStacks ignores
 * that cap. arcaneStacks is not stored; it is counted live from rote mastery data.
 */
package com.belbevan.mia.flesh;

import com.mna.api.capabilities.IPlayerRoteSpells;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpellsProvider;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class FleshSublimationState {
	private static final String ROOT = "mia:FleshSublimation";
	private static final String INSTALLED = "installed";
	private static final String LICH_KILLS = "lich_kills";
	private static final String LICH_STACKS = "lich_stacks";
	/**
	 * Mastery at or above this counts a rote spell toward arcaneStacks.
	 */
	private static final float FULL_MASTERY = 0.5F;

	private FleshSublimationState() {
	}

	public static CompoundTag root(Player player) {
		CompoundTag persistent = player.getPersistentData();
		// 10 = compound tag type
		if (!persistent.m_128425_(ROOT, 10)) {
			persistent.m_128365_(ROOT, new CompoundTag());
		}
		return persistent.m_128469_(ROOT);
	}

	public static void copy(Player original, Player target) {
		// Only when the original holds a type-10 compound under ROOT; otherwise the target keeps
		// what it had.
		if (original.getPersistentData().m_128425_(ROOT, 10)) {
			target.getPersistentData().m_128365_(ROOT, original.getPersistentData().m_128469_(ROOT).m_6426_());
		}
	}

	public static boolean has(Player player, FleshOrgan organ) {
		return root(player).m_128469_(INSTALLED).m_128471_(organ.id());
	}

	public static void install(Player player, FleshOrgan organ) {
		CompoundTag installed = root(player).m_128469_(INSTALLED);
		installed.m_128379_(organ.id(), true);
		// The compound is put back after setting the flag, so the result is stored whether or not
		// INSTALLED existed before.
		root(player).m_128365_(INSTALLED, installed);
	}

	public static int lichStacks(Player player) {
		return root(player).m_128451_(LICH_STACKS);
	}

	/**
	 * Example: magic level 5, current 3, request 4 adds only 2 to reach 5; a request of 0 or a
	 * current count at 5 returns false.
	 */
	public static boolean addLichStacks(Player player, int requestedStacks) {
		int currentStacks = lichStacks(player);
		int maxStacks = magicLevel(player);
		if (currentStacks >= maxStacks || requestedStacks <= 0) {
			return false;
		}

		int remainingCapacity = maxStacks - currentStacks;
		int addedStacks = Math.min(requestedStacks, remainingCapacity);
		if (addedStacks <= 0) {
			return false;
		}

		root(player).m_128405_(LICH_STACKS, currentStacks + addedStacks);
		return true;
	}

	public static boolean setLichStacks(Player player, int requestedStacks) {
		int currentStacks = lichStacks(player);
		// Lowering ignores the magic level and floors at 0. With current 7 and level 5, a request
		// of 6 sets 6 and a request of -2 sets 0.
		if (requestedStacks < currentStacks) {
			int nextStacks = Math.max(0, requestedStacks);
			if (nextStacks == currentStacks) {
				return false;
			}
			root(player).m_128405_(LICH_STACKS, nextStacks);
			return true;
		}

		int maxStacks = magicLevel(player);
		// Raising is refused once current is at or above the cap, so with current 7 and level 5, a
		// request of 9 returns false.
		if (currentStacks >= maxStacks) {
			return false;
		}

		int nextStacks = Math.min(requestedStacks, maxStacks);
		if (nextStacks == currentStacks) {
			return false;
		}

		root(player).m_128405_(LICH_STACKS, nextStacks);
		return true;
	}

	public static boolean addLichKill(Player player, Entity entity, int typesPerStack) {
		int currentStacks = lichStacks(player);
		int maxStacks = magicLevel(player);
		// At the cap the method returns before the kill list is touched, so types killed then are
		// not recorded.
		if (currentStacks >= maxStacks) {
			return false;
		}

		ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (typeId == null) {
			// Types with no registry key are ignored.
			return false;
		}

		// Each distinct entity type counts once; stacks grow per typesPerStack distinct types.
		Set<ResourceLocation> kills = readIds(root(player), LICH_KILLS);
		if (!kills.add(typeId)) {
			// An already listed type returns false without writing.
			return false;
		}
		writeIds(root(player), LICH_KILLS, kills);
		// Example: 7 types with typesPerStack 3 gives 2; a typesPerStack of 0 or less acts as 1.
		// The list is saved even when the count does not rise.
		int desiredStacks = kills.size() / Math.max(1, typesPerStack);
		int nextStacks = Math.min(desiredStacks, maxStacks);
		if (nextStacks > currentStacks) {
			root(player).m_128405_(LICH_STACKS, nextStacks);
			return true;
		}
		return false;
	}

	public static int arcaneStacks(Player player) {
		// A player without the rote capability has 0.
		IPlayerRoteSpells rote = player.getCapability(PlayerRoteSpellsProvider.ROTE).orElse(null);
		if (rote == null) {
			return 0;
		}

		int mastered = 0;
		for (Float mastery : rote.getMasteryData().values()) {
			if (mastery != null && mastery >= FULL_MASTERY) {
				mastered++;
			}
		}
		return mastered;
	}

	private static int magicLevel(Player player) {
		// Clamped at 0, and 0 when the capability is absent; this is the Lich stack cap.
		return player.getCapability(PlayerMagicProvider.MAGIC)
				.map(magic -> Math.max(0, magic.getMagicLevel()))
				.orElse(0);
	}

	private static Set<ResourceLocation> readIds(CompoundTag root, String key) {
		Set<ResourceLocation> ids = new HashSet<>();
		// 8 = string tag type
		ListTag list = root.m_128437_(key, 8);
		for (int i = 0; i < list.size(); i++) {
			ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
			// Null results are dropped instead of added.
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	private static void writeIds(CompoundTag root, String key, Set<ResourceLocation> ids) {
		ListTag list = new ListTag();
		// Sorted so the same set always writes the same list order.
		ids.stream()
				.sorted()
				.map(ResourceLocation::toString)
				.map(StringTag::m_129297_)
				.forEach(list::add);
		root.m_128365_(key, list);
	}
}
