/*
 * Spell shape that, when cast on a server level with a caster, stores the recipe and its component
 * mana cost as an arcane arrow effect on the caster through ArcaneArrowState. It returns the
 * caster as the only target, and the combat handlers later read the stored payload from arrows the
 * caster fires.
 */
package com.belbevan.mia.spell.arcane_archer;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.SpellManaCosts;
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

public final class ArcaneArrowShape extends Shape {
    public ArcaneArrowShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/arcane_arrow.png"),
                new AttributeValuePair(Attribute.DURATION, 60f, 30f, 120f, 10f, 3f));
    }

    @Override
    public List<SpellTarget> Target(
            SpellSource source,
            Level level,
            IModifiedSpellPart<Shape> attributes,
            ISpellDefinition recipe) {
        // Client levels, non-server levels or a missing caster produce SpellTarget.NONE, so
        // nothing is stored.
        if (level.m_5776_() || !(level instanceof ServerLevel) || source.getCaster() == null) {
            return List.of(SpellTarget.NONE);
        }
        LivingEntity player = source.getCaster();
        // Duration is DURATION * 20 rounded and at least 1, so 60 gives 1200; the recipe's
        // component mana cost is stored for charging on later hits.
        ArcaneArrowState.applyArcaneArrow(
                player,
                Math.max(1, Math.round(attributes.getValue(Attribute.DURATION) * 20.0F)),
                recipe,
                SpellManaCosts.componentManaCost(recipe));
        return List.of(new SpellTarget(player));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 50.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 3000;
    }
}
