// Stand-in for the magic mod's ComponentBlink (that mod can't be had here): only what this mod uses.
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
import net.minecraft.world.phys.Vec3;

/** Moves the target RANGE blocks along the caster's look. */
public class ComponentBlink extends SpellEffect {
    public ComponentBlink(ResourceLocation guiIcon) {
        super(guiIcon, new AttributeValuePair(Attribute.RANGE, 8.0F, 4.0F, 32.0F, 1.0F, 2.0F));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext context) {
        LivingEntity living = target.getLivingEntity();
        if (living == null) return ComponentApplicationResult.FAIL;
        Vec3 to = living.m_20182_().m_82549_(source.getForward().m_82541_().m_82490_(modificationData.getValue(Attribute.RANGE)));
        living.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        return ComponentApplicationResult.SUCCESS;
    }

    @Override public Affinity getAffinity() { return Affinity.ENDER; }
}
