/*
 * Channeled spell shape whose player casts go through StarOfCalvariaService.cast, which receives
 * the player, source, shape attributes and spell definition and returns a CastDecision. A RETRY
 * decision flags the cast through OffFieldCancellation and yields no target; every other decision
 * makes the player the target. NPC casts reuse the same Target path, and the channel length is
 * derived from the duration attribute.
 */
package com.belbevan.mia.spell.undead;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.StarOfCalvariaService;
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

public final class StarOfCalvariaShape extends Shape {

    public StarOfCalvariaShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/star_of_calvaria.png"),
                new AttributeValuePair(Attribute.RANGE, 16.0F, 16.0F, 48.0F, 4.0F, 0.5F),
                new AttributeValuePair(Attribute.WIDTH, 3.0F, 3.0F, 6.0F, 0.5F, 20.0F),
                new AttributeValuePair(Attribute.DURATION, 10.0F, 10.0F, 30.0F, 5.0F, 10.0F),
                new AttributeValuePair(Attribute.DAMAGE, 10.0F, 1.0F, 30.0F, 2.0F / 3.0F, 3.0F));
    }

    @Override
    public List<SpellTarget> Target(SpellSource spellSource, Level level, IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe) {
        // Without a player caster the service is never consulted and the shape yields NONE.
        if (spellSource == null || !spellSource.isPlayerCaster()) {
            return List.of(SpellTarget.NONE);
        }
        var decision = StarOfCalvariaService.cast(spellSource.getPlayer(), spellSource, attributes, recipe);
        // Only RETRY is tested, so any other CastDecision value falls through to targeting the
        // player.
        if (decision == StarOfCalvariaService.CastDecision.RETRY) {
            OffFieldCancellation.markCancelled();
            return List.of(SpellTarget.NONE);
        }
        return List.of(new SpellTarget(spellSource.getPlayer()));
    }

    @Override
    public List<SpellTarget> TargetNPCCast(SpellSource spellSource, Level level, IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe, SpellTarget previousTarget) {
        // previousTarget is ignored, and the NPC path runs the same player check, so it yields
        // NONE unless the source reports a player caster.
        return this.Target(spellSource, level, attributes, recipe);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public boolean isChanneled() {
        return true;
    }

    @Override
    public int maxChannelTime(IModifiedSpellPart<Shape> shape) {
        // Duration is multiplied by 20 into ticks with a floor of 20: 10 gives 200 ticks, 30 gives
        // 600, and 0.5 would give 10 and be raised to 20.
        return Math.max(20, Math.round(shape.getValue(Attribute.DURATION) * 20));
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.UNDEAD;
    }

    @Override
    public boolean canBeOnRandomStaff() {
        return false;
    }

    @Override
    public float initialComplexity() {
        return 60.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 12_000;
    }

    @Override
    public int baselineCooldown() {
        return 20;
    }
}
