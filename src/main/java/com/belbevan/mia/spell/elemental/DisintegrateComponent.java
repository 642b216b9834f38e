/*
 * Arcane-affinity spell component that deals FORCE damage to living targets and spawns arcane and
 * dust particles on impact. Its damage call goes through hurtBypassingIFrames, so each hit runs
 * inside SpellIFrameContext.runWithClearedIFrames. Tier storage, config damage scaling and the
 * particle burst come from ElementalDamageComponent.
 */
package com.belbevan.mia.spell.elemental;

import com.belbevan.mia.registry.MIADamageTypes;
import com.mna.api.affinity.Affinity;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DisintegrateComponent extends ElementalDamageComponent {

    public DisintegrateComponent(ResourceLocation icon) {
        // Tier 5, one above CoronalRadianceComponent, with a DAMAGE attribute configured by the
        // five numbers passed to AttributeValuePair.
        super(icon, 5, new AttributeValuePair(Attribute.DAMAGE, 10.0F, 1.0F, 30.0F, 2.0F / 3.0F, 3.0F));
    }

    public ComponentApplicationResult ApplyEffect(
            SpellSource source,
            SpellTarget target,
            IModifiedSpellPart<SpellEffect> attributes,
            SpellContext context
    ) {
        // Fails for any non-living target before any damage is computed.
        if (!target.isLivingEntity()) {
            return ComponentApplicationResult.FAIL;
        }

        // Scales the raw attribute value by the config multiplier, for example 10 × 1.0 = 10, with
        // no target-type bonus. The hurt result is ignored and SUCCESS is returned either way.
        hurtBypassingIFrames(
                target.getLivingEntity(),
                source,
                context,
                MIADamageTypes.FORCE,
                scaledDamage(attributes.getValue(Attribute.DAMAGE))
        );

        return ComponentApplicationResult.SUCCESS;
    }

    public void SpawnParticles(
            Level level,
            Vec3 impactPosition,
            Vec3 normal,
            int age,
            @Nullable LivingEntity caster,
            @Nullable ISpellDefinition recipe
    ) {
        // Bursts once at age 0, with 5 arcane and 3 dust particles.
        if (age == 0) {
            spawnImpactBurst(level, impactPosition, ParticleInit.ARCANE_RANDOM.get(), 5, 0.10F);
            spawnImpactBurst(level, impactPosition, ParticleInit.DUST.get(), 3, 0.08F);
        }
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.ARCANE;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities() {
        // Arcane is the only tinker affinity allowed, matching getAffinity.
        return List.of(Affinity.ARCANE);
    }

    public SoundEvent SoundEffect() {
        return SFX.Spell.Impact.Single.ARCANE;
    }
}
