/*
 * A mob effect that adds one ADDITION attribute modifier whose amount comes from a caller-supplied
 * function of the amplifier.
 */
package com.belbevan.mia.spell.gemstone;

import java.util.function.IntToDoubleFunction;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Gemstone effect whose attribute modifier amount depends on the amplifier, clamped to 0..2. */
public final class GemstoneAttributeMobEffect extends GemstoneStateMobEffect {
    private final IntToDoubleFunction amount;
    public GemstoneAttributeMobEffect(int color, Attribute attribute, String modifierUuid, IntToDoubleFunction amount) {
        super(color); this.amount = amount;
        m_19472_(attribute, modifierUuid, 0.0D, AttributeModifier.Operation.ADDITION);
    }
    /**
     * The 0.0 registered in the constructor is replaced here; amplifier 5 is clamped to 2, and a
     * negative amplifier to 0, before amount is applied.
     */
    @Override public double m_7048_(int amplifier, AttributeModifier modifier) {
        return amount.applyAsDouble(Math.max(0, Math.min(2, amplifier)));
    }
}
