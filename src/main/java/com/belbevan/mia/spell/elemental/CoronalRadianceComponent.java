/*
 * Fire-affinity spell component that deals RADIANT damage to living targets and shows a small
 * burst of light, glow and flame particles on impact. It relies on ElementalDamageComponent for
 * its tier, config damage scaling, the damage call and the particle burst, and doubles damage
 * against one mob type.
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
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CoronalRadianceComponent extends ElementalDamageComponent {

    public CoronalRadianceComponent(ResourceLocation icon) {
        // Tier 4, with a single DAMAGE attribute configured by the five numbers passed to
        // AttributeValuePair.
        super(icon, 4, new AttributeValuePair(Attribute.DAMAGE, 5.0F, 1.0F, 20.0F, 0.5F, 3.0F));
    }

    public ComponentApplicationResult ApplyEffect(
            SpellSource source,
            SpellTarget target,
            IModifiedSpellPart<SpellEffect> attributes,
            SpellContext context
    ) {
        // Non-living targets fail with no damage and no further work.
        if (!target.isLivingEntity()) {
            return ComponentApplicationResult.FAIL;
        }

        LivingEntity living = target.getLivingEntity();
        // An attribute value of 8 with a config multiplier of 1.5 gives 12, and 24 against a
        // target whose m_6336_ equals MobType.f_21641_.
        float damage = scaledDamage(attributes.getValue(Attribute.DAMAGE));

        if (living.m_6336_() == MobType.f_21641_) {
            damage *= 2.0F;
        }

        // Uses plain hurt rather than hurtBypassingIFrames, so no SpellIFrameContext wrapping is
        // applied. The hurt result is ignored and SUCCESS is returned either way.
        hurt(living, source, context, MIADamageTypes.RADIANT, damage);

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
        // Spawns particles only at age 0, so each impact bursts once: 6 light, 3 glow and 2 flame
        // particles.
        if (age == 0) {
            spawnImpactBurst(level, impactPosition, ParticleInit.LIGHT_VELOCITY.get(), 6, 0.11F);
            spawnImpactBurst(level, impactPosition, ParticleInit.GLOW.get(), 3, 0.08F);
            spawnImpactBurst(level, impactPosition, ParticleInit.FLAME.get(), 2, 0.07F);
        }
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.FIRE;
    }

    @Override
    public List<Affinity> getValidTinkerAffinities() {
        // Fire is the only tinker affinity allowed, matching getAffinity.
        return List.of(Affinity.FIRE);
    }

    public SoundEvent SoundEffect() {
        return SFX.Spell.Impact.Single.FIRE;
    }
}
