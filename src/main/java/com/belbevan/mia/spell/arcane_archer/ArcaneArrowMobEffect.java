/*
 * A beneficial effect whose m_6386_ hook asks ArcaneArrowState to clear the entity's stored arrow
 * payload if no loaded effect remains, then runs the base behaviour.
 */
package com.belbevan.mia.spell.arcane_archer;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public final class ArcaneArrowMobEffect extends MobEffect {
    public ArcaneArrowMobEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x6D8EDB);
    }

    @Override
    public void m_6386_(LivingEntity living, AttributeMap attributes, int amplifier) {
        ArcaneArrowState.clearPayloadIfNoLoadedEffect(living);
        super.m_6386_(living, attributes, amplifier);
    }
}
