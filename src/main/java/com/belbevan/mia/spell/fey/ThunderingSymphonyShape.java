/*
 * Casting this shape switches the caster's Thundering Symphony effect through
 * ThunderingSymphonyService.toggle instead of choosing targets. A started effect makes the caster
 * the only target. An ending cast, or a start that fails, is marked cancelled through
 * OffFieldCancellation and targets nothing. The shape is limited to the Fey faction and kept off
 * random staffs.
 */
package com.belbevan.mia.spell.fey;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.spell.offfield.OffFieldCancellation;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.world.level.Level;

public final class ThunderingSymphonyShape extends Shape
        implements FeyIntrinsicDamageShape {
    public ThunderingSymphonyShape() {
        super(MnAIntegratedAdventures.id(
                        "textures/spell/shape/thundering_symphony.png"),
                new AttributeValuePair(Attribute.DURATION, 180, 60, 600, 10, 3),
                new AttributeValuePair(Attribute.RADIUS, 3, 2, 5, 0.5F, 20),
                new AttributeValuePair(Attribute.DAMAGE, 1, 1, 4, 0.1F, 3));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
                                    IModifiedSpellPart<Shape> attributes,
                                    ISpellDefinition recipe) {
        // Null or non-player sources target nothing and never reach the service.
        if (source == null || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }
        // A true result means this cast ended an effect or could not start one, so the cast is
        // marked cancelled.
        if (ThunderingSymphonyService.toggle(
                source.getPlayer(), recipe, source.getHand())) {
            OffFieldCancellation.markCancelled();
            return List.of(SpellTarget.NONE);
        }
        return List.of(new SpellTarget(source.getPlayer()));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.FEY;
    }

    @Override
    public boolean canBeOnRandomStaff() {
        return false;
    }

    @Override
    public float initialComplexity() {
        return 30F;
    }

    @Override
    public int requiredXPForRote() {
        return 500;
    }
}
