// Stand-in for the magic mod's ComponentFireDamage (that mod can't be had here): only what this mod uses.
package com.mna.spells.components;

import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Deals DAMAGE as conflagrate damage. */
public class ComponentFireDamage extends SpellEffect {
    public ComponentFireDamage(ResourceLocation guiIcon) {
        super(guiIcon, new AttributeValuePair(Attribute.DAMAGE, 3.0F, 1.0F, 20.0F, 1.0F, 2.0F));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        LivingEntity living = target.getLivingEntity();
        if (living == null) return ComponentApplicationResult.FAIL;
        living.m_6469_(DamageHelper.createSourcedType(DamageHelper.CONFLAGRATE, context.getLevel().m_9598_(), source.getCaster()),
                modificationData.getValue(Attribute.DAMAGE));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override public Affinity getAffinity() { return Affinity.FIRE; }

    @Override public boolean isHellfireBoosted(Attribute attribute) { return attribute == Attribute.DAMAGE; }
}
