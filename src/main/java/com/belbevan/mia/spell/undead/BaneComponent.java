/*
 * Spell effect that lays a bane curse on a living target by handing the work to
 * CurseService.applyBane. ApplyEffect proceeds only for a ServerPlayer caster hitting a
 * LivingEntity while the context has a server level. It converts the duration attribute into ticks
 * and reports SUCCESS or FAIL from the service's boolean result. The other overrides fix its blood
 * affinity, undead faction requirement, complexity, rote XP and neutral tag, and it plays no
 * sound.
 */
package com.belbevan.mia.spell.undead;

import com.belbevan.mia.curse.CurseService;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

public final class BaneComponent extends SpellEffect {

    public BaneComponent(ResourceLocation icon) {
        super(icon, new AttributeValuePair(Attribute.DURATION, 10.0F, 5.0F, 30.0F, 5.0F, 3.0F));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modificationData, SpellContext ctx) {
        // If any one of the three checks fails, the cast ends with FAIL before the service is
        // called; the pattern bindings give caster and livingTarget their typed values for the
        // rest of the method.
        if (!(source.getCaster() instanceof ServerPlayer caster)
                || !(target.getEntity() instanceof LivingEntity livingTarget)
                || ctx.getServerLevel() == null) {
            return ComponentApplicationResult.FAIL;
        }

        // Duration attribute is in seconds; convert to ticks.
        int duration = Math.max(1, Math.round(modificationData.getValue(Attribute.DURATION) * 20.0F));
        // The tick count never drops below 1: 10 seconds gives 200 ticks, while 0.02 seconds
        // rounds to 0 and is raised to 1. The casting hand is passed along to the service
        // unchanged.
        return CurseService.applyBane(caster, livingTarget, duration, source.getHand())
                ? ComponentApplicationResult.SUCCESS
                : ComponentApplicationResult.FAIL;
    }

    @Override
    public boolean targetsBlocks() {
        return false;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.BLOOD;
    }

    @Override
    public IFaction getFactionRequirement() {
        return Factions.UNDEAD;
    }

    @Override
    public float initialComplexity() {
        return 10.0F;
    }

    @Override
    public int requiredXPForRote() {
        return 1_000;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.NEUTRAL;
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect() {
        return null;
    }
}
