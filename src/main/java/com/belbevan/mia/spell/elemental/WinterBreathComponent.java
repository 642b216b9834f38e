/*
 * Implements an ice spell effect that puts a FrostStatusService status on a living target, then
 * deals FROST damage scaled from DAMAGE. Targets for which m_6126_ is true or m_20094_ is positive
 * take brittle for 360. All others take chilled for 240. SpawnParticles draws a single frost burst
 * at impact.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.combat.FrostStatusService;
import com.mna.api.affinity.Affinity;
import com.mna.api.entities.DamageHelper;
import com.mna.api.particles.ParticleInit;
import com.mna.api.sound.SFX;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WinterBreathComponent extends ElementalDamageComponent {
    public WinterBreathComponent(ResourceLocation icon) {
        super(icon, 3, new AttributeValuePair(Attribute.DAMAGE, 5f, 1f, 20f, .5f, 3f));
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> attributes, SpellContext context) {
        if (!target.isLivingEntity() || context.getServerLevel() == null) return ComponentApplicationResult.FAIL;
        context.getServerLevel();
        LivingEntity entity = target.getLivingEntity();
        // freezeBranch is captured before m_20095_ runs, so the choice reflects m_20094_ as it was
        // on entry.
        boolean freezeBranch = entity.m_6126_() || entity.m_20094_() > 0;
        // Burning targets are extinguished and get the brittle status instead of chilled.
        if (entity.m_20094_() > 0) entity.m_20095_();
        // The status goes on before hurt, so it is already present when the FROST damage is
        // applied; both durations go straight to FrostStatusService.
        if (freezeBranch) FrostStatusService.applyBrittle(entity, 360, source.getCaster());
        else FrostStatusService.applyChilled(entity, 240, source.getCaster());
        hurt(entity, source, context, DamageHelper.FROST, scaledDamage(attributes.getValue(Attribute.DAMAGE)));
        return ComponentApplicationResult.SUCCESS;
    }

    @Override
    public void SpawnParticles(Level level, Vec3 impactPosition, Vec3 normal, int age, @Nullable LivingEntity caster, @Nullable ISpellDefinition recipe) {
        // Only age 0 draws, so spawnImpactBurst runs once per impact.
        if (age == 0) spawnImpactBurst(level, impactPosition, ParticleInit.FROST.get(), 6, .11f);
    }

    @Override public Affinity getAffinity() { return Affinity.ICE; }
    @Override public List<Affinity> getValidTinkerAffinities() { return List.of(Affinity.WATER, Affinity.ICE); }
    @Override public net.minecraft.sounds.SoundEvent SoundEffect() { return SFX.Spell.Impact.Single.ICE; }
}
