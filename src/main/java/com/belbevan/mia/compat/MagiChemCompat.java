/*
 * Reads MagiChem's enhancement capability on a player; an IMMORTAL heart triples a positive-effect
 * duration, while a missing capability or any other heart leaves it unchanged.
 */
package com.belbevan.mia.compat;

import com.aranaira.magichem.capabilities.enhancement.EnhancementProvider;
import com.aranaira.magichem.capabilities.enhancement.IEnhancementCapability;

import net.minecraft.world.entity.player.Player;

public final class MagiChemCompat {
	private MagiChemCompat() {
	}

	public static float positiveDuration(Player player, float duration) {
		return hasImmortalHeart(player) ? duration * 3 : duration;
	}

	public static boolean hasImmortalHeart(Player player) {
		IEnhancementCapability enhancement = player.getCapability(EnhancementProvider.ENHANCEMENT).orElse(null);
		return enhancement != null && enhancement.getHeart() == IEnhancementCapability.EnhancedHeartType.IMMORTAL;
	}
}
