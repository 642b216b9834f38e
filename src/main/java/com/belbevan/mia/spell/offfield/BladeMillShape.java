/*
 * A Blade Mill shape that toggles a persistent effect instead of selecting targets. Target hands
 * the caster, recipe and WIDTH/HEIGHT attributes to BladeMillService.toggle. When the mill is
 * switched off or rejected, Target marks the off-field cast cancelled and returns NONE. When the
 * mill starts, it targets the casting player. Casts from a missing or non-player source return
 * NONE without toggling.
 */
package com.belbevan.mia.spell.offfield;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import net.minecraft.world.level.Level;

/**
 * Cuboid Shape: Width controls horizontal half-span, Height controls vertical size.
 */
public final class BladeMillShape extends SilverShape {

    public BladeMillShape() {
        super(
                MnAIntegratedAdventures.id("textures/spell/shape/blade_mill.png"),
                new AttributeValuePair(Attribute.WIDTH, 3f, 2f, 9f, 1f, 1f),
                new AttributeValuePair(Attribute.HEIGHT, 4f, 2f, 8f, 1f, 1f));
    }

    @Override
    public List<SpellTarget> Target(
            SpellSource source,
            Level world,
            IModifiedSpellPart<Shape> attributes,
            ISpellDefinition recipe) {

        if (source == null || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        // toggle returns true both when it stops an existing mill and when it refuses the recipe;
        // both cases cancel the cast.
        if (BladeMillService.toggle(source.getPlayer(), recipe, attributes, source.getHand())) {
            OffFieldCancellation.markCancelled();
            return List.of(SpellTarget.NONE);
        }

        return List.of(new SpellTarget(source.getPlayer()));
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }
}
