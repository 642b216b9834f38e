package com.belbevan.mia.spell;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;

/** Mana cost derived from the complexity of a spell's components. */
public final class SpellManaCosts {
    private SpellManaCosts() {
    }

    /**
     * Sums each component's base complexity plus the step complexity of every attribute moved away
     * from its default, then scales the total by 1.5.
     */
    public static float componentManaCost(ISpellDefinition spell) {
        float complexity = 0f;
        // Every component must have a non-null part, or this throws.
        for (IModifiedSpellPart<SpellEffect> component : spell.getComponents()) {
            complexity += component.getPart().initialComplexity();
            for (Attribute attribute : component.getContainedAttributes()) {
                float step = component.getStep(attribute);
                // Attributes with no positive step cannot be adjusted and add no cost.
                if (step <= 0f) continue;

                // The value is clamped to its range first, so out-of-range values cost no more
                // than the range bound.
                float configuredValue = Math.max(
                        component.getMinimumValue(attribute),
                        Math.min(component.getMaximumValue(attribute),
                                component.getValueWithoutMultipliers(attribute)));
                float adjustment = Math.abs(configuredValue - component.getDefaultValue(attribute));
                if (adjustment != 0f) {
                    // Partial steps round up: moving 7 with step 5 costs ceil(1.4) = 2 steps of
                    // step complexity.
                    complexity += (float) Math.ceil(adjustment / step)
                            * component.getStepComplexity(attribute);
                }
            }
        }
        // Complexity 10 gives cost 15; a negative total is clamped to 0.
        return Math.max(0f, complexity * 1.5f);
    }
}
