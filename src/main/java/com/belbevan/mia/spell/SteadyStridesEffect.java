/*
 * A beneficial effect whose single modifier on Attributes.f_22279_ scales with the amplifier:
 * m_7048_ returns -0.05 per level, with the amplifier clamped to 0..MAX_AMPLIFIER.
 */
package com.belbevan.mia.spell;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SteadyStridesEffect extends MobEffect {
    public static final int MAX_AMPLIFIER = 18;
    public static final double SPEED_REDUCTION_PER_LEVEL = 0.05D;

    public SteadyStridesEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x6E8FBD);
        // The constructor registers the -0.05 MULTIPLY_TOTAL modifier, and m_7048_ supplies the
        // per-level amount.
        this.m_19472_(Attributes.f_22279_, "d9b7f4be-4b2c-4a32-a5de-0bfa8aa352f2",
                -SPEED_REDUCTION_PER_LEVEL, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        int cappedAmplifier = Math.max(0, Math.min(MAX_AMPLIFIER, amplifier));
        // Amplifier 0 gives -0.05 and 18 gives -0.95; anything above 18 also gives -0.95, and a
        // negative amplifier gives -0.05.
        return -SPEED_REDUCTION_PER_LEVEL * (cappedAmplifier + 1);
    }
}
