/*
 * Records, per thread, which player is casting a damaging spell, so damage handlers on that thread
 * can tell that player's spell damage apart. push sets or clears the caster, clear removes it, and
 * run scopes a caster around one operation.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.combat.SupplementalDamageContext;
import com.mna.api.spells.base.IDamageComponent;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.targeting.SpellSource;

import net.minecraft.world.entity.player.Player;

public final class SpellDamageContext {
	private static final ThreadLocal<Player> CASTER = new ThreadLocal<>();

	private SpellDamageContext() {
	}

	public static void push(ISpellDefinition spell, SpellSource source) {
		// Each failed check removes the slot, so a caster from an earlier spell does not carry
		// over.
		if (source == null || !(source.getCaster() instanceof Player player) || spell == null || !hasDamageComponent(spell)) {
			CASTER.remove();
			return;
		}
		CASTER.set(player);
	}

	public static void clear() {
		CASTER.remove();
	}

	public static boolean isSpellDamageFrom(Player player) {
		Player caster = CASTER.get();
		// Players match by their m_20148_ value, and supplemental damage never counts.
		return caster != null && caster.m_20148_().equals(player.m_20148_()) && !SupplementalDamageContext.isActive();
	}

	public static void run(Player player, Runnable operation) {
		Player previous = CASTER.get();
		CASTER.set(player);
		try {
			operation.run();
		} finally {
			// Restores the caster seen on entry, even when the operation throws.
			if (previous == null) {
				CASTER.remove();
			} else {
				CASTER.set(previous);
			}
		}
	}

	private static boolean hasDamageComponent(ISpellDefinition spell) {
		for (int i = 0; i < spell.countComponents(); i++) {
			if (spell.getComponent(i).getPart() instanceof IDamageComponent) {
				return true;
			}
		}
		return false;
	}
}
