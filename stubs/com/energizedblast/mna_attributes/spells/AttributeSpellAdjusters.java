// Stand-in for the magic mod's attribute add-on's AttributeSpellAdjusters (that mod can't be had here): only what this mod uses.
package com.energizedblast.mna_attributes.spells;

import com.energizedblast.mna_attributes.registry.AttributeRegistry;
import com.mna.api.spells.adjusters.SpellAdjustingContext;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;

public final class AttributeSpellAdjusters {
    private AttributeSpellAdjusters() {}

    /** Each DAMAGE component: (value + caster's spell damage) times the caster's spell damage multiplier, never below 0. */
    public static void modifySpellDamageAttribute(SpellAdjustingContext context) {
        if (context.caster == null || context.spell == null) return;
        float flat = (float) context.caster.m_21133_(AttributeRegistry.SPELL_DAMAGE.get());
        float multiplier = (float) context.caster.m_21133_(AttributeRegistry.SPELL_DAMAGE_MULTIPLIER.get());
        for (IModifiedSpellPart<SpellEffect> component : context.spell.getComponents())
            if (component.getContainedAttributes().contains(Attribute.DAMAGE))
                component.setValue(Attribute.DAMAGE, Math.max(0.0F, (component.getValue(Attribute.DAMAGE) + flat) * multiplier));
    }
}
