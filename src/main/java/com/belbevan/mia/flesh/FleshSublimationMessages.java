/*
 * Builds the translatable chat line shown when Lich Marrow stacks rise. Both per-stack bonuses are
 * multiplied by the stack count in BigDecimal, and the multiplier bonus is shifted two places to
 * read as a percentage.
 */
package com.belbevan.mia.flesh;

import com.belbevan.mia.config.MIACommonConfig;

import java.math.BigDecimal;

import net.minecraft.network.chat.Component;

public final class FleshSublimationMessages {
	private FleshSublimationMessages() {
	}

	public static Component lichMarrowKillBonus(int stacks) {
		String flatSpellDamage = bonusForStacks(
				MIACommonConfig.FLESH_LICH_MARROW_FLAT_SPELL_DAMAGE_PER_STACK.get(),
				stacks
		).toPlainString();
		// Example: 0.05 per stack at 3 stacks is 0.15, moved two places to "15".
		String spellDamagePercentage = bonusForStacks(
				MIACommonConfig.FLESH_LICH_MARROW_SPELL_DAMAGE_MULTIPLIER_PER_STACK.get(),
				stacks
		).movePointRight(2).toPlainString();

		return Component.m_237110_(
				"message.mia.lich_marrow.kill_bonus",
				flatSpellDamage,
				spellDamagePercentage
		);
	}

	private static BigDecimal bonusForStacks(double perStack, int stacks) {
		// valueOf takes the double's short decimal form and stripTrailingZeros drops padding, so
		// 0.5 × 4 prints as "2", not "2.0".
		return BigDecimal.valueOf(perStack).multiply(BigDecimal.valueOf(stacks)).stripTrailingZeros();
	}
}
