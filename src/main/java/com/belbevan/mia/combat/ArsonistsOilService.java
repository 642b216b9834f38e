/*
 * Returns true only when the target has ARSONISTS_OIL together with at least one of
 * MobEffects.f_19607_, CHILLED or MAEffects.SOAKED, each tested through m_21023_.
 */
package com.belbevan.mia.combat;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mna.api.effects.MAEffects;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class ArsonistsOilService {
	private ArsonistsOilService() {
	}

	public static boolean isActive(LivingEntity target) {
		return target.m_21023_(MIAEffectRegistry.ARSONISTS_OIL.get())
				&& (target.m_21023_(MobEffects.f_19607_)
				|| target.m_21023_(MIAEffectRegistry.CHILLED.get())
				|| target.m_21023_(MAEffects.SOAKED));
	}
}
