/*
 * Declares a harmful mob effect that, when m_6386_ is called for an entity, clears that entity's
 * NightmareService history before the base MobEffect logic runs.
 */
package com.belbevan.mia.effect;

import com.belbevan.mia.combat.NightmareService;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public final class NightmareEffect extends MobEffect {
    public NightmareEffect() {
        super(MobEffectCategory.HARMFUL, 0x4B1F5E);
    }

    @Override
    public void m_6386_(LivingEntity living, AttributeMap attributeMap, int amplifier) {
        // Clearing comes first, so the base call always runs after the history is gone.
        NightmareService.clearHistory(living);
        super.m_6386_(living, attributeMap, amplifier);
    }
}
