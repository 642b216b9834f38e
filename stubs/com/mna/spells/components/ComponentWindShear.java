// Stand-in for the magic mod's ComponentWindShear (that mod can't be had here): only what this mod uses.
package com.mna.spells.components;

import com.mna.api.affinity.Affinity;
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
import net.minecraft.world.damagesource.DamageSource;

/** Cuts the target for DAMAGE (generic spell damage). */
public class ComponentWindShear extends SpellEffect {
    public ComponentWindShear(ResourceLocation guiIcon) {
        super(guiIcon,
                new AttributeValuePair(Attribute.DAMAGE, 3.0F, 1.0F, 20.0F, 1.0F, 2.0F),
                new AttributeValuePair(Attribute.PRECISION, 0.0F, 0.0F, 5.0F, 1.0F, 2.0F),
                new AttributeValuePair(Attribute.HEIGHT, 1.0F, 1.0F, 5.0F, 1.0F, 2.0F));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        LivingEntity living = target.getLivingEntity();
        if (living == null || source.getCaster() == null) return ComponentApplicationResult.FAIL;
        DamageSource damage = context.getLevel().m_269111_().m_269333_(source.getCaster());
        living.m_6469_(damage, modificationData.getValue(Attribute.DAMAGE));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override public Affinity getAffinity() { return Affinity.WIND; }
}
