/*
 * Keeps one shared record per cast, so that a channel controller and the slash entities it spawns
 * agree on caster, level key, recipe tag, hand and damage. A cast is registered under a random id
 * with its channel open and no slashes. Slash counts go up and down as slashes are retained and
 * released, and the record is dropped once the channel has ended and the count reaches zero. Every
 * hit rebuilds the recipe from the stored tag. A tick sweep also drops records that are past their
 * deadline or whose caster lookup fails or fails m_6084_, and server stop clears everything.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** In-memory server state for active Breath-of-the-Planet casts, keyed by a cast id shared by the channel and its slashes. */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BreathCastService {
	/**
	 * Records leave this map only through removeIfFinished, the tick sweep or server stop, and
	 * nothing in it outlives the server.
	 */
	private static final Map<UUID, CastState> CASTS = new HashMap<>();

	private BreathCastService() {}

	static UUID begin(ServerPlayer caster, SpellRecipe recipe, InteractionHand hand) {
		UUID id = UUID.randomUUID();
		CompoundTag payload = new CompoundTag();
		recipe.writeToNBT(payload);
		// Damage is floored at zero, so a shape value of -1 is stored as 0. The deadline is
		// m_46467_ plus the max channel time plus a 20-tick margin: a 60-tick channel begun at
		// 1000 expires once the sweep reads more than 1080.
		CASTS.put(id, new CastState(caster.m_20148_(), caster.m_9236_().m_46472_().m_135782_().toString(),
				payload, hand, Math.max(0.0f, recipe.getShape().getValue(Attribute.DAMAGE)),
				true, 0, caster.m_9236_().m_46467_() + recipe.getMaxChannelTime() + 20L));
		return id;
	}

	/**
	 * Returns null for an unknown or already dropped id, and a slash discards itself when that
	 * happens.
	 */
	static UUID casterId(UUID castId) {
		CastState state = CASTS.get(castId);
		return state == null ? null : state.casterId;
	}

	static void retainSlash(UUID castId) {
		CastState state = CASTS.get(castId);
		// Unknown ids are ignored, so a slash spawned after its record is gone is never counted.
		if (state != null) state.liveSlashes++;
	}

	static void releaseSlash(UUID castId) {
		CastState state = CASTS.get(castId);
		if (state != null) {
			// The count is clamped at zero, so an extra release cannot drive it negative.
			state.liveSlashes = Math.max(0, state.liveSlashes - 1);
			removeIfFinished(castId, state);
		}
	}

	static void endChannel(UUID castId) {
		CastState state = CASTS.get(castId);
		if (state != null) {
			state.channelOpen = false;
			// The record survives this call while any slash is still counted.
			removeIfFinished(castId, state);
		}
	}

	static boolean applyHit(ServerLevel level, BreathSlashProjectile slash, UUID castId, LivingEntity target) {
		CastState state = CASTS.get(castId);
		// A hit is rejected when the record is gone or the slash's level key differs from the one
		// recorded at begin.
		if (state == null || !state.dimension.equals(level.m_46472_().m_135782_().toString())) return false;
		ServerPlayer caster = level.m_7654_().m_6846_().m_11259_(state.casterId);
		if (caster == null || !caster.m_6084_() || caster.m_9236_() != level) return false;
		SpellRecipe recipe = SpellRecipe.fromNBT(state.payload.m_6426_());
		// An invalid rebuilt recipe returns false before any damage is dealt.
		if (!recipe.isValid()) return false;
		// Intrinsic damage comes first, then the recipe's components are applied with the slash as
		// the context entity.
		SpellIntrinsicDamage.apply(caster, slash, target, MIADamageTypes.SPELL_SLASHING,
				state.damage);
		SpellSource source = new SpellSource(caster, state.hand);
		SpellContext context = new SpellContext(level, recipe, slash);
		SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context);
		return true;
	}

	private static void removeIfFinished(UUID id, CastState state) {
		// Both conditions must hold, so it does not matter whether the channel ends before or
		// after the last slash is released.
		if (!state.channelOpen && state.liveSlashes <= 0) CASTS.remove(id);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		long now = event.getServer().m_129783_().m_46467_();
		Iterator<Map.Entry<UUID, CastState>> iterator = CASTS.entrySet().iterator();
		while (iterator.hasNext()) {
			CastState state = iterator.next().getValue();
			ServerPlayer caster = event.getServer().m_6846_().m_11259_(state.casterId);
			if (now > state.expiresAt || caster == null || !caster.m_6084_()) {
				// Removing through the iterator avoids a concurrent-modification failure. Later
				// endChannel or releaseSlash calls for this id find nothing and do nothing.
				iterator.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// A later server start in the same JVM begins with no casts.
		CASTS.clear();
	}

	private static final class CastState {
		private final UUID casterId;
		private final String dimension;
		private final CompoundTag payload;
		private final InteractionHand hand;
		private final float damage;
		private boolean channelOpen;
		private int liveSlashes;
		private long expiresAt;

		private CastState(UUID casterId, String dimension, CompoundTag payload, InteractionHand hand,
				float damage, boolean channelOpen, int liveSlashes, long expiresAt) {
			this.casterId = casterId; this.dimension = dimension; this.payload = payload.m_6426_();
			this.hand = hand; this.damage = damage; this.channelOpen = channelOpen; this.liveSlashes = liveSlashes;
			this.expiresAt = expiresAt;
		}
	}
}
