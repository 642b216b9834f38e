/*
 * A blood-affinity spell effect that toggles The Black Grail effect on a player who casts it on
 * themselves. A cast while the effect is active removes it. Otherwise the effect is applied with
 * an amplifier derived from precision.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.registry.MIAEffectRegistry;
import com.mna.api.affinity.Affinity;
import com.mna.api.faction.IFaction;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.factions.Factions;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

public final class AureaPoculumComponent extends SpellEffect {
    public AureaPoculumComponent(ResourceLocation icon) {
        super(icon, new AttributeValuePair(Attribute.PRECISION, 1F, 1F, 9F, 1F, 10F));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target,
            IModifiedSpellPart<SpellEffect> modified, SpellContext context) {
        if (!(source != null && source.getCaster() instanceof Player caster
                && target != null && target.getEntity() == caster)) {
            return ComponentApplicationResult.FAIL;
        }
        // Casting while the effect is already active removes it instead of reapplying.
        if (caster.m_21023_(MIAEffectRegistry.THE_BLACK_GRAIL.get())) {
            TheBlackGrailEvents.removeForSpell(caster);
            return ComponentApplicationResult.SUCCESS;
        }
        // Precision 1 maps to amplifier 0 and precision 9 to 8, before TheBlackGrailEffect applies
        // its own clamp.
        int precision = Math.round(modified.getValue(Attribute.PRECISION));
        int amplifier = TheBlackGrailEffect.clampAmplifier(precision - 1);
        // The caster is passed twice, once as the recipient and once as the source of the
        // application.
        TheBlackGrailEvents.applyForSpell(caster, amplifier, caster);
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect() {
        // Returns no sound, so the effect plays no cast sound of its own.
        return null;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.BLOOD;
    }

    @Override
    public float initialComplexity() {
        return 0F;
    }

    @Override
    public int requiredXPForRote() {
        return 100;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.FRIENDLY;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.DEMONS;
    }
}
