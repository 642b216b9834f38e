/*
 * Beneficial effect whose amount on the damage reduction attribute grows with the effect's level.
 */
package com.belbevan.mia.puzzlebox;

import com.belbevan.mia.registry.MIAAttributeRegistry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class RunicShieldEffect extends MobEffect {
    private static final double DAMAGE_REDUCTION_PER_LEVEL = 0.10D;

    public RunicShieldEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD9A34A);
        m_19472_(MIAAttributeRegistry.DAMAGE_REDUCTION.get(),
                "81c86340-47b4-45d1-82c8-119c450feef8", 0.0D, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // The modifier argument is ignored; amplifier 0 yields 0.10 and amplifier 2 yields 0.30, a
        // linear step per level.
        return DAMAGE_REDUCTION_PER_LEVEL * (amplifier + 1);
    }
}
