/*
 * Keeps the player's rote value for the MANA_BURST_GEMS spell effect unchanged across
 * PlayerProgression.setTier. The HEAD hook stores a snapshot of that rote entry in a per-thread
 * slot, using NaN when no entry exists. The RETURN hook then restores the snapshot, either
 * removing the entry or putting back the old value, and marks the capability dirty. Whatever
 * setTier does to that entry in between is undone.
 */
package com.belbevan.mia.mixin;

import com.belbevan.mia.registry.SpellRegistry;
import com.mna.Registries;
import com.mna.api.spells.base.ISpellComponent;
import com.mna.capabilities.playerdata.progression.PlayerProgression;
import com.mna.capabilities.playerdata.rote.PlayerRoteSpellsProvider;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerProgression.class, remap = false)
public abstract class PlayerProgressionMixin {
	/**
	 * Carries the snapshot from the HEAD hook to the RETURN hook on the same thread. A null value
	 * means there is nothing to restore.
	 */
	@Unique
	private static final ThreadLocal<Float> mia$manaBurstRoteBefore = new ThreadLocal<>();

	@Inject(method = "setTier", at = @At("HEAD"))
	private void mia$captureManaBurstRote(int tier, @Nullable Player player, boolean notifyTierRote, CallbackInfo callback) {
		// Cleared first, so a snapshot left by an earlier call that never reached RETURN cannot be
		// restored by this one.
		mia$manaBurstRoteBefore.remove();
		if (player == null) {
			return;
		}
		ISpellComponent component =
				Registries.SpellEffect.get().getValue(SpellRegistry.MANA_BURST_GEMS);
		if (component == null) {
			return;
		}
		// A player without the rote capability stores nothing, so the RETURN hook finds null and
		// does nothing.
		player.getCapability(PlayerRoteSpellsProvider.ROTE).ifPresent(rote ->
				mia$manaBurstRoteBefore.set(rote.getRoteData().getOrDefault(component, Float.NaN)));
	}

	@Inject(method = "setTier", at = @At("RETURN"))
	private void mia$restoreManaBurstRote(int tier, @Nullable Player player, boolean notifyTierRote, CallbackInfo callback) {
		Float before = mia$manaBurstRoteBefore.get();
		mia$manaBurstRoteBefore.remove();
		// The slot is cleared before this check, so every path leaves it empty.
		if (before == null || player == null) {
			return;
		}
		ISpellComponent component =
				Registries.SpellEffect.get().getValue(SpellRegistry.MANA_BURST_GEMS);
		if (component == null) {
			return;
		}
		player.getCapability(PlayerRoteSpellsProvider.ROTE).ifPresent(rote -> {
			// NaN marks that the rote had no entry before the tier change
			if (before.isNaN()) {
				rote.getRoteData().remove(component);
			} else {
				rote.getRoteData().put(component, before);
			}
			// Called after either branch, so the restored state is flagged as changed.
			rote.setDirty();
		});
	}
}
