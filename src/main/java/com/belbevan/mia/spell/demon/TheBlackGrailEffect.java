/*
 * Defines a beneficial status effect, with colour 0xD4AF37, whose strength follows its amplifier,
 * capped at 8. The constructor registers two MULTIPLY_TOTAL modifiers, the second only when
 * MIAAttributes supplies its attribute, and m_7048_ scales each modifier by the clamped level. The
 * static helpers clampAmplifier, level and healthFraction hold the shared arithmetic that
 * TheBlackGrailEvents uses for health caps and damage scaling.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.flesh.MIAAttributes;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TheBlackGrailEffect extends MobEffect {
    /**
     * Highest amplifier honoured. Anything larger is treated as 8, which is level 9.
     */
    public static final int MAX_AMPLIFIER = 8;
    /**
     * Fraction of the health cap and of incoming damage removed per level: level 3 leaves 1 - 0.30
     * = 0.70.
     */
    public static final double PER_LEVEL = 0.10D;
    public static final double ATTRIBUTE_BONUS_PER_LEVEL = 0.05D;

    private static final String ATTACK_DAMAGE_UUID = "b72f2f6b-0f23-4e53-9e4d-8939e9452d69";
    private static final String SPELL_DAMAGE_UUID = "5d4a1a32-2f79-48ec-8a02-08b40bfdd3c1";

    public TheBlackGrailEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD4AF37);
        m_19472_(Attributes.f_22281_, ATTACK_DAMAGE_UUID,
                ATTRIBUTE_BONUS_PER_LEVEL, AttributeModifier.Operation.MULTIPLY_TOTAL);

        Attribute spellDamageMultiplier = MIAAttributes.spellDamageMultiplier();
        // The second modifier is added only when the attribute lookup returns non-null. Otherwise
        // the effect carries just the first modifier.
        if (spellDamageMultiplier != null) {
            m_19472_(spellDamageMultiplier, SPELL_DAMAGE_UUID,
                    ATTRIBUTE_BONUS_PER_LEVEL, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
    }

    /**
     * Multiplies the modifier's m_22218_ value by the clamped level, so the 0.05 base becomes 0.15
     * at amplifier 2 and stops at 0.45 once the amplifier reaches 8 or more.
     */
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        int normalizedAmplifier = clampAmplifier(amplifier);
        return modifier.m_22218_() * (normalizedAmplifier + 1);
    }

    public static int clampAmplifier(int amplifier) {
        return Math.max(0, Math.min(MAX_AMPLIFIER, amplifier));
    }

    public static int level(int amplifier) {
        return clampAmplifier(amplifier) + 1;
    }

    /**
     * Level 1 (amplifier 0) gives 0.9 and level 9 gives 0.1, so the result stays between 0.1 and
     * 0.9. Negative amplifiers count as level 1.
     */
    public static double healthFraction(int amplifier) {
        return 1.0D - PER_LEVEL * level(amplifier);
    }
}
