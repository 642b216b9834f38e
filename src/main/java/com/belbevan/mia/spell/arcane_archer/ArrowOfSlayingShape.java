/*
 * A spell shape that targets its own caster. On the server, it records a slaying state for the
 * caster through ArcaneArrowState.applySlaying, passing the recipe's highest affinity. It then
 * returns the caster as the only target, so the following spell parts land on the caster.
 */
package com.belbevan.mia.spell.arcane_archer;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class ArrowOfSlayingShape extends Shape
{
    public ArrowOfSlayingShape()
    {
        super(MnAIntegratedAdventures.id("textures/spell/shape/arrow_of_slaying.png"), new AttributeValuePair[]{
                new AttributeValuePair(Attribute.DURATION, 60f, 30f, 120f, 10f, 3f),
                new AttributeValuePair(Attribute.MAGNITUDE, 2f, 1.5f, 3f, 0.25f, 20f)
        });
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level, IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe)
    {
        // Client-side calls, non-server levels and sources with no caster all yield only
        // SpellTarget.NONE, and no state is applied.
        if (level.m_5776_() || !(level instanceof ServerLevel) || source.getCaster() == null)
        {
            return List.of(SpellTarget.NONE);
        }

        LivingEntity player = source.getCaster();
        // A duration of 60 becomes 1200 ticks, never below 1. Magnitude is passed as is, fractions
        // included.
        ArcaneArrowState.applySlaying(player, recipe.getHighestAffinity(), Math.max(1, Math.round(attributes.getValue(Attribute.DURATION) * 20f)), attributes.getValue(Attribute.MAGNITUDE));
        return List.of(new SpellTarget(player));
    }

    @Override
    public boolean spawnsTargetEntity()
    {
        return true;
    }

    @Override
    public float initialComplexity()
    {
        return 15f;
    }

    @Override
    public int requiredXPForRote()
    {
        return 500;
    }
}
