/*
 * A spell effect that only works when cast on oneself. On a server level, it passes the caster's
 * duration, magnitude and radius to ArcaneArrowState.applyManyTargets and reports success. Any
 * other target fails, and a player caster is sent a message explaining why.
 */
package com.belbevan.mia.spell.arcane_archer;

import com.mna.api.affinity.Affinity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

public final class ArrowOfManyTargetsComponent extends SpellEffect
{
    public ArrowOfManyTargetsComponent(ResourceLocation icon)
    {
        super(icon, new AttributeValuePair[]{
                new AttributeValuePair(Attribute.DURATION, 60f, 30f, 120f, 10f, 3f),
                new AttributeValuePair(Attribute.MAGNITUDE, 3f, 2f, 6f, 1f, 10f),
                new AttributeValuePair(Attribute.RADIUS, 5f, 3f, 10f, 1f, 5f)
        });
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect()
    {
        return null;
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> attributes, SpellContext context)
    {
        // This fails on a non-server level, on a non-living target, or on any target other than
        // the caster. When it passes, the pattern binds the caster as player for the call below.
        if (!(context.getServerLevel() instanceof ServerLevel) || !(target.getEntity() instanceof LivingEntity player) || source.getCaster() != player)
        {
            // Only a player caster gets the requires_self message; other casters just fail
            // silently.
            if (source.isPlayerCaster())
            {
                source.getPlayer().m_5661_(Component.m_237115_("message.mia.arrow_of_many_targets.requires_self"), true);
            }
            return ComponentApplicationResult.FAIL;
        }

        // Duration is multiplied by 20 into ticks and magnitude is rounded, and both are clamped
        // to at least 1. For example, duration 60 gives 1200 ticks and magnitude 2.4 gives 2.
        // Radius is passed unrounded.
        ArcaneArrowState.applyManyTargets(player, Math.max(1, Math.round(attributes.getValue(Attribute.DURATION) * 20f)), Math.max(1, Math.round(attributes.getValue(Attribute.MAGNITUDE))), attributes.getValue(Attribute.RADIUS));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public Affinity getAffinity()
    {
        return Affinity.WIND;
    }

    @Override
    public SpellPartTags getUseTag()
    {
        return SpellPartTags.NEUTRAL;
    }

    @Override
    public float initialComplexity()
    {
        return 25f;
    }

    @Override
    public int requiredXPForRote()
    {
        return 1_000;
    }
}
