package com.belbevan.mia.flesh;

import com.belbevan.mia.combat.PurgatorialDamage;
import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.events.RoteProgressGainedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event handlers that apply the installed flesh organs. Player clones copy the organ state,
 * and every server-side END player tick resyncs attributes. Spell damage dealt by a player runs at
 * HIGHEST priority. It records the victim as that player's latest spell target, applies the Lich
 * Marrow multiplier, then deals Purgatorial Blood damage. A later death of that same target can
 * grant Lich Marrow stacks. Rote progress from spell casts is scaled for Arcane Brain holders.
 */
@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FleshSublimationEvents {
	/**
	 * Player UUID to the UUID of the last entity their spell damage hit. It is overwritten on each
	 * qualifying hurt and never removed. onLivingDeath uses it so only a kill of the latest spell
	 * target counts.
	 */
	private static final Map<UUID, UUID> LAST_SPELL_DAMAGE_TARGET_BY_PLAYER = new HashMap<>();

	private FleshSublimationEvents() {
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		FleshSublimationState.copy(event.getOriginal(), event.getEntity());
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Attribute sync runs once per tick, in the END phase and only where m_5776_ is false.
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
			return;
		}
		FleshSublimationAttributes.sync(event.player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getSource().m_7639_() instanceof Player player)) {
			return;
		}
		if (!SpellDamageContext.isSpellDamageFrom(player)) {
			return;
		}
		// Stored before any organ check, so the target is tracked even when no bonus applies.
		LAST_SPELL_DAMAGE_TARGET_BY_PLAYER.put(player.m_20148_(), event.getEntity().m_20148_());

		if (FleshSublimationState.has(player, FleshOrgan.LICH_MARROW)
				&& MIACommonConfig.FLESH_LICH_MARROW_ENABLE_NEGATIVE_EFFECT_SPELL_DAMAGE_BONUS.get()) {
			// Example: harmful levels 3 with 0.1 per level turns 10 damage into 10 × 1.3 = 13.
			int harmfulLevels = harmfulEffectLevels(event.getEntity());
			if (harmfulLevels > 0) {
				event.setAmount((float) (event.getAmount()
						* (1.0 + harmfulLevels * MIACommonConfig.FLESH_LICH_MARROW_SPELL_DAMAGE_PER_NEGATIVE_EFFECT_LEVEL.get())));
			}
		}

		if (FleshSublimationState.has(player, FleshOrgan.PURGATORIAL_BLOOD)
				&& MIACommonConfig.FLESH_PURGATORIAL_BLOOD_ENABLE_PURGATORIAL_DAMAGE.get()) {
			// Reads the amount after the Lich Marrow change above, so with both organs and ratio
			// 0.25 the boosted 13 yields 3.25 extra.
			float extra = (float) (event.getAmount() * MIACommonConfig.FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO.get());
			PurgatorialDamage.apply(player, event.getEntity(), extra);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (!(event.getSource().m_7639_() instanceof Player player)) {
			return;
		}
		if (!FleshSublimationState.has(player, FleshOrgan.LICH_MARROW)
				|| !MIACommonConfig.FLESH_LICH_MARROW_ENABLE_PERMANENT_SPELL_DAMAGE_BONUS.get()) {
			return;
		}
		UUID lastTarget = LAST_SPELL_DAMAGE_TARGET_BY_PLAYER.get(player.m_20148_());
		// A victim that was not this player's latest spell target earns nothing, even if it was
		// spell-damaged earlier.
		if (lastTarget == null || !lastTarget.equals(event.getEntity().m_20148_())) {
			return;
		}
		LivingEntity victim = event.getEntity();
		// Victims whose m_6336_ is MobType.f_21641_ never add to the kill list.
		if (victim.m_6336_() == MobType.f_21641_) {
			return;
		}
		int before = FleshSublimationState.lichStacks(player);
		if (FleshSublimationState.addLichKill(player, victim, MIACommonConfig.FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK.get())) {
			int stacks = FleshSublimationState.lichStacks(player);
			// Attributes resync and the message is sent only when the stack count rose.
			if (stacks > before) {
				FleshSublimationAttributes.sync(player);
				player.m_213846_(FleshSublimationMessages.lichMarrowKillBonus(stacks));
			}
		}
	}

	@SubscribeEvent
	public static void onRoteProgress(RoteProgressGainedEvent event) {
		if (!RoteProgressContext.isSpellCastProgress()) {
			return;
		}
		if (FleshSublimationState.has(event.getPlayer(), FleshOrgan.ARCANE_BRAIN)
				&& MIACommonConfig.FLESH_ARCANE_BRAIN_ENABLE_ROTE_PROGRESSION_SPEEDUP.get()) {
			// Example: speed 1.5 turns 4 progress into 6; only spell-cast progress is scaled.
			event.setAmount((float) (event.getAmount() * MIACommonConfig.FLESH_ARCANE_BRAIN_ROTE_PROGRESSION_SPEED.get()));
		}
	}

	/**
	 * Adds m_19564_() + 1 for each HARMFUL effect, so a value of 0 counts as one level; harmful
	 * effects at 1 and 0 give 3.
	 */
	private static int harmfulEffectLevels(LivingEntity entity) {
		int levels = 0;
		for (MobEffectInstance effect : entity.m_21220_()) {
			if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
				levels += effect.m_19564_() + 1;
			}
		}
		return levels;
	}
}
