/*
 * Loads every JSON definition found under thesis_drop on each data reload. Each definition is
 * validated, and the accepted ones are published as two snapshot maps: one keyed by shape, holding
 * its unlock wisdom, and one keyed by entity type, holding the theses that entity can drop. When a
 * living entity dies on the server, every drop indexed for its type is rolled, and each success
 * spawns a thesis item for that shape. On login, on earning an advancement and on datapack sync,
 * each affected player is sent the shape-to-wisdom map through SilverThesisSync.
 */
package com.belbevan.mia.spell.thesis;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.offfield.BladeMillService;
import com.belbevan.mia.spell.offfield.OffFieldCastService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mna.Registries;
import com.mna.api.spells.parts.Shape;
import com.mna.items.ItemInit;
import com.mna.items.sorcery.ItemTornJournalPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SilverThesisDefinitions extends SimpleJsonResourceReloadListener
{
	private static final Gson GSON = new GsonBuilder().create();
	/**
	 * Boolean key in the dying entity's persistent data that blocks a second roll of its drops.
	 */
	private static final String DROP_PROCESSED_TAG = "mia:silver_thesis_drop_processed";
	/**
	 * Both indexes are swapped whole at the end of a reload, and readers on other threads see them
	 * through volatile reads.
	 */
	private static volatile Map<ResourceLocation, Definition> BY_SHAPE = Map.of();
	private static volatile Map<ResourceLocation, List<ResolvedDrop>> BY_ENTITY = Map.of();

	public SilverThesisDefinitions()
	{
		// The JSON files under the thesis_drop folder of each namespace's data directory are the
		// ones passed to the reload method below.
		super(GSON, "thesis_drop");
	}

	/**
	 * Each file is handled in its own try block, so a bad file is logged and skipped while the
	 * rest still load.
	 */
	@Override
	protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler)
	{
		// Operate on fresh collections and publish by reference at the end; readers must never
		// see a partially reloaded registry.
		Map<ResourceLocation, Definition> shapes = new LinkedHashMap<>();
		// Tracks which file first claimed each shape, so that later files naming the same shape
		// can be rejected.
		Map<ResourceLocation, ResourceLocation> owners = new HashMap<>();
		Map<ResourceLocation, List<ResolvedDrop>> drops = new HashMap<>();

		for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet())
		{
			try
			{
				JsonObject json = GsonHelper.m_13918_(entry.getValue(), "thesis definition");
				ResourceLocation shapeId = new ResourceLocation(GsonHelper.m_13906_(json, "shape"));
				int wisdom = GsonHelper.m_13927_(json, "unlock_wisdom");
				// Wisdom must lie within 0..4; a value of 5, for example, rejects the whole file.
				if (wisdom < 0 || wisdom > 4)
				{
					throw new IllegalArgumentException("unlock_wisdom must be between 0 and 4");
				}

				Shape shape = Registries.Shape.get().getValue(shapeId);
				if (shape == null || !shape.isSilverSpell())
				{
					throw new IllegalArgumentException(shapeId + " is not a registered silver shape");
				}

				List<Drop> declaredDrops = new ArrayList<>();
				List<Map.Entry<ResourceLocation, ResolvedDrop>> resolvedDrops = new ArrayList<>();
				// Any invalid drop throws, which discards the entire definition and not just that
				// drop.
				for (JsonElement element : GsonHelper.m_13933_(json, "drops"))
				{
					JsonObject dropJson = element.getAsJsonObject();
					ResourceLocation entityId = new ResourceLocation(GsonHelper.m_13906_(dropJson, "entity"));
					// When omitted, chance defaults to 1.0, so the drop always happens, and
					// looting_bonus defaults to 0, so looting has no effect.
					float chance = GsonHelper.m_13820_(dropJson, "chance", 1.0F);
					float lootingBonus = GsonHelper.m_13820_(dropJson, "looting_bonus", 0.0F);
					if (chance < 0.0F || chance > 1.0F || lootingBonus < 0.0F)
					{
						throw new IllegalArgumentException("drop chance must be 0..1 and looting_bonus nonnegative");
					}

					declaredDrops.add(new Drop(entityId, chance, lootingBonus));
					// An unknown entity disables only this drop instead of rejecting the whole definition.
					if (ForgeRegistries.ENTITY_TYPES.containsKey(entityId))
					{
						resolvedDrops.add(Map.entry(entityId, new ResolvedDrop(shapeId, chance, lootingBonus)));
					}
					else
					{
						MnAIntegratedAdventures.LOGGER.warn(
								"Disabling unresolved optional thesis drop entity {} from {}", entityId, entry.getKey());
					}
				}

				// Whichever file comes first in the resources iteration wins. A later duplicate
				// has already been fully validated, but nothing it declared is kept, drops
				// included.
				ResourceLocation previous = owners.putIfAbsent(shapeId, entry.getKey());
				if (previous != null)
				{
					MnAIntegratedAdventures.LOGGER.error(
							"Rejecting duplicate thesis definition {} for {}; already declared by {}",
							entry.getKey(), shapeId, previous);
					continue;
				}

				shapes.put(shapeId, new Definition(entry.getKey(), shapeId, wisdom, List.copyOf(declaredDrops)));
				// Only accepted definitions add to the entity index, and one entity type can
				// collect drops from several shapes.
				resolvedDrops.forEach(
						entityDrop -> drops.computeIfAbsent(entityDrop.getKey(), ignored -> new ArrayList<>())
								.add(entityDrop.getValue()));
			}
			catch (RuntimeException exception)
			{
				// Anything that throws, whether malformed JSON, a bad id or a range error, lands
				// here and skips only this file.
				MnAIntegratedAdventures.LOGGER.error("Invalid thesis definition {}", entry.getKey(), exception);
			}
		}

		BY_SHAPE = Map.copyOf(shapes);
		Map<ResourceLocation, List<ResolvedDrop>> immutableDrops = new HashMap<>();
		// Each entity's list is copied so the published index holds unmodifiable lists.
		drops.forEach((entity, entityDrops) -> immutableDrops.put(entity, List.copyOf(entityDrops)));
		BY_ENTITY = Map.copyOf(immutableDrops);
		MnAIntegratedAdventures.LOGGER.info("Loaded {} MIA silver thesis definitions", shapes.size());
	}

	public static boolean isManaged(ResourceLocation shapeId)
	{
		return BY_SHAPE.containsKey(shapeId);
	}

	public static int requiredWisdom(ResourceLocation shapeId)
	{
		Definition definition = BY_SHAPE.get(shapeId);
		// Returns -1 for shapes that no definition manages.
		return definition == null ? -1 : definition.unlockWisdom();
	}

	public static Map<ResourceLocation, Integer> wisdomMap()
	{
		Map<ResourceLocation, Integer> result = new HashMap<>();
		BY_SHAPE.forEach((shape, definition) -> result.put(shape, definition.unlockWisdom()));
		// Built from one read of BY_SHAPE, so it reflects a single reload.
		return Map.copyOf(result);
	}

	@SubscribeEvent
	public static void addReloadListener(AddReloadListenerEvent event)
	{
		event.addListener(new SilverThesisDefinitions());
	}

	/**
	 * Runs at the lowest priority, after the other handlers of this event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void spawnConfiguredDrops(LivingDeathEvent event)
	{
		if (event.getEntity().m_9236_().m_5776_())
		{
			return;
		}

		// The looting level comes from the damage source and its attacking entity, and then scales
		// each drop's looting bonus.
		int looting = ForgeHooks.getLootingLevel(event.getEntity(),
				event.getSource().m_7639_(), event.getSource());
		// Also called directly by other code; the persistent tag keeps the two paths from rolling
		// twice.
		processConfiguredDrops(event.getEntity(), looting);
	}

	public static void processConfiguredDrops(LivingEntity entity, int looting)
	{
		if (entity.m_9236_().m_5776_())
		{
			return;
		}

		// Entity types without indexed drops exit here and are never tagged.
		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		List<ResolvedDrop> candidates = BY_ENTITY.get(entityId);
		if (candidates == null || candidates.isEmpty())
		{
			return;
		}

		// Marks the entity so its configured drops are rolled only once.
		if (entity.getPersistentData().m_128471_(DROP_PROCESSED_TAG))
		{
			return;
		}
		// The tag is set before the doMobLoot check, so an entity that dies while loot is disabled
		// is marked anyway and never rolls later.
		entity.getPersistentData().m_128379_(DROP_PROCESSED_TAG, true);

		if (!entity.m_9236_().m_46469_().m_46207_(GameRules.f_46135_))
		{
			return;
		}

		for (ResolvedDrop drop : candidates)
		{
			// For example, with chance 0.25, looting_bonus 0.1 and looting 3, the result is 0.25 +
			// 0.3 = 0.55; any sum above 1 is capped at 1.
			float chance = Math.min(1.0F, drop.chance() + looting * drop.lootingBonus());
			// Each drop is rolled independently, so one death can spawn several theses.
			if (entity.m_217043_().m_188501_() > chance)
			{
				continue;
			}

			Shape shape = Registries.Shape.get().getValue(drop.shape());
			// A shape id that no longer resolves is skipped without stopping the other drops.
			if (shape == null)
			{
				continue;
			}

			ItemStack thesis = new ItemStack(ItemInit.SPELL_PART_THESIS.get());
			((ItemTornJournalPage) ItemInit.SPELL_PART_THESIS.get()).setComponent(thesis, shape);
			// The thesis item spawns at the dying entity's position.
			ItemEntity thesisEntity = new ItemEntity(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(),
					entity.m_20189_(), thesis);
			entity.m_9236_().m_7967_(thesisEntity);
			MnAIntegratedAdventures.LOGGER.info("Spawned thesis for {} at defeat of {}", drop.shape(), entityId);
		}
	}

	@SubscribeEvent
	public static void syncOnLogin(PlayerEvent.PlayerLoggedInEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player)
		{
			// Login also brings the storm and blade mill state of the off-field services up to
			// date.
			SilverThesisSync.send(player);
			OffFieldCastService.syncStorm(player);
			BladeMillService.sync(player);
		}
	}

	@SubscribeEvent
	public static void syncOnAdvancement(AdvancementEvent.AdvancementEarnEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player)
		{
			SilverThesisSync.send(player);
		}
	}

	@SubscribeEvent
	public static void syncOnDatapack(OnDatapackSyncEvent event)
	{
		// With no single player named, the sync covers everyone in the player list.
		if (event.getPlayer() != null)
		{
			SilverThesisSync.send(event.getPlayer());
		}
		else
		{
			event.getPlayerList().m_11314_().forEach(SilverThesisSync::send);
		}
	}

	/**
	 * The drops list keeps every declared drop, even those whose entity did not resolve and so
	 * never reach the entity index.
	 */
	public record Definition(ResourceLocation resource, ResourceLocation shape, int unlockWisdom, List<Drop> drops)
	{
	}

	public record Drop(ResourceLocation entity, float chance, float lootingBonus)
	{
	}

	/**
	 * Stored under its entity type in BY_ENTITY, so it only needs the shape to create.
	 */
	private record ResolvedDrop(ResourceLocation shape, float chance, float lootingBonus)
	{
	}
}
