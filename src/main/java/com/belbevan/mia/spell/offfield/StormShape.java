/*
 * Toggles a storm for a player caster through OffFieldCastService. If toggleStorm returns true,
 * the cast is marked cancelled and gets no target; otherwise the player becomes the target. A null
 * source or a caster that is not a player gets no target, and toggleStorm is not called.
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

public final class StormShape extends SilverShape {

    public StormShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/storm.png"),
                new AttributeValuePair(Attribute.WIDTH, 3f, 1f, 9f, 1f, 1f),
                new AttributeValuePair(Attribute.HEIGHT, 2f, 1f, 9f, 1f, 1f));
    }

    @Override
    public List<SpellTarget> Target(SpellSource source, Level level,
            IModifiedSpellPart<Shape> part, ISpellDefinition recipe) {
        if (source == null || !source.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }

        // The call runs on every player cast, and only its boolean result picks the path: true
        // cancels the cast with no target, false makes the player the target.
        if (OffFieldCastService.toggleStorm(
                source.getPlayer(), recipe, part, source.getHand())) {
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
