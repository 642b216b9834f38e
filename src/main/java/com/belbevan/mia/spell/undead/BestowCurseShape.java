/*
 * Spell shape that does not pick targets in the world; instead it hands the whole spell definition
 * and the casting hand to CurseService.storeBestowTemplate. Target returns the caster as the
 * single target when the store call reports true, and SpellTarget.NONE otherwise, so the caster
 * becomes a target only after a successful store. The overrides mark it as affecting the caster,
 * spawning a target entity, friendly and restricted to the undead faction.
 */
package com.belbevan.mia.spell.undead;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.curse.CurseService;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.Shape;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class BestowCurseShape extends Shape {

    public BestowCurseShape() {
        super(MnAIntegratedAdventures.id("textures/spell/shape/bestow_curse.png"),
                new AttributeValuePair(Attribute.PRECISION, 0.0F, 0.0F, 5.0F, 1.0F, 0.0F));
    }

    @Override
    public List<SpellTarget> Target(SpellSource spellSource, Level level, IModifiedSpellPart<Shape> attributes, ISpellDefinition recipe) {
        // Client-side levels and non-player casters get NONE without touching CurseService, so the
        // store call only runs on a ServerLevel for a ServerPlayer.
        if (!(level instanceof ServerLevel) || !(spellSource.getCaster() instanceof ServerPlayer caster)) {
            return List.of(SpellTarget.NONE);
        }
        return CurseService.storeBestowTemplate(caster, recipe, spellSource.getHand())
                ? List.of(new SpellTarget(caster))
                : List.of(SpellTarget.NONE);
    }

    @Override
    public boolean spawnsTargetEntity() {
        return true;
    }

    @Override
    public boolean affectsCaster() {
        return true;
    }

    @Override
    public float initialComplexity() {
        return 20.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 1_500;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.UNDEAD;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.FRIENDLY;
    }
}
